/*
 * Uses one lock and an epoch counter so that work started in one session cannot write into a later
 * one. clear bumps the epoch. origin and withSession capture the epoch and user, and origin also
 * captures the refresh token. The conditional writes run their block only if that snapshot still
 * matches, and return null otherwise.
 */
package com.example.itemfinder.auth

/**
 * 鉴权会话世代闸（纯 JVM）。
 * [clear] 递增世代；access token 写入用 [write]（不动代际）；
 * access token 使用用 [withSession] 捕获当前会话；刷新成功写入用 [writeIfStillAt]，
 * 业务网络写入用 [writeIfSession]；同世代同主体下较旧 token 不得覆盖较新 token。
 */
class AuthSessionGate(
    private val currentUserId: () -> String?,
    private val currentRefreshToken: () -> String?
) {
    val lock = Any()
    private var epoch: Long = 0L

    /** 持 [lock] 执行 access token 写入/收敛；不递增代际。 */
    fun <T> write(block: () -> T): T = synchronized(lock) { block() }

    /** 递增代际并执行清理（整批原子）。 */
    fun <T> clear(block: () -> T): T = synchronized(lock) {
        // The epoch is bumped before the block runs, so any older snapshot fails. For example, an
        // origin taken at epoch 3 is stale once clear makes the epoch 4, and its refresh write is
        // skipped.
        epoch++
        block()
    }

    /** 在同一临界区捕获当前主体与 refresh token。 */
    fun origin(): RefreshOrigin? = synchronized(lock) {
        val userId = currentUserId() ?: return@synchronized null
        val refreshToken = currentRefreshToken()
            ?.takeIf { it.isNotEmpty() }
            ?: return@synchronized null
        RefreshOrigin(epoch = epoch, userId = userId, refreshToken = refreshToken)
    }

    /** 在当前临界区边界捕获 access token 请求会话。 */
    fun <T> withSession(block: (RequestSession?) -> T): T = synchronized(lock) {
        val userId = currentUserId()
        block(userId?.let { RequestSession(epoch, it) })
    }

    /** 仅当代际与刷新发起时一致才写入 refresh token；否则跳过并返回 null。 */
    fun <T> writeIfStillAt(origin: RefreshOrigin, block: () -> T): T? = synchronized(lock) {
        if (isStillAt(origin)) block() else null
    }

    /** 仅当代际和用户均匹配请求会话时才写入业务结果。 */
    fun <T> writeIfSession(session: RequestSession, block: () -> T): T? = synchronized(lock) {
        // The refresh token is not compared here, so a refresh within the same session does not
        // void a business write.
        if (epoch == session.epoch && currentUserId() == session.userId) block() else null
    }

    private fun isStillAt(origin: RefreshOrigin): Boolean =
        epoch == origin.epoch &&
            currentUserId() == origin.userId &&
            currentRefreshToken() == origin.refreshToken
}
