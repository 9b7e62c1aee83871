package com.example.itemfinder.auth

/** 会话与 Bearer token 的快照。 */
data class SessionToken(
    val session: RequestSession?,
    val accessToken: String?,
)
