/*
 * Stand-in for the app backend's user service, written for this project: one-tap login (the
 * carrier sign-in behind users/aliyun/auth-token and users/aliyun/login), access and refresh
 * tokens with rotation, logout, profile and heartbeat.
 *
 * Login token contract with the fusion-auth SDK stand-in: auth-token issues a random authToken;
 * the SDK stand-in turns it into the verify token "verify:" + authToken; login accepts a verify
 * token only for an authToken this server issued, unexpired and unused, and signs in the user of
 * the demo phone number the server was started with (it can't learn a real number).
 */
package stubs.server

import java.util.UUID

const val VERIFY_PREFIX = "verify:"

fun Router.userRoutes() {
    on("POST", "users/aliyun/auth-token", public = true) { c ->
        val seconds = c.json.i("durationSeconds")?.takeIf { it in 60..3600 } ?: 900
        val token = c.store.token()
        c.store.authTokens[token] = System.currentTimeMillis() + seconds * 1000L
        linkedMapOf(
            "success" to true, "code" to "OK", "message" to "请求成功", "authToken" to token,
            "durationSeconds" to seconds, "requestId" to UUID.randomUUID().toString(),
        )
    }

    on("POST", "users/aliyun/login", public = true) { c ->
        val store = c.store
        val verify = c.json.s("verifyToken").orEmpty()
        val authToken = verify.removePrefix(VERIFY_PREFIX).takeIf { verify.startsWith(VERIFY_PREFIX) }
        val expiry = authToken?.let { store.authTokens.remove(it) }
        if (expiry == null || expiry < System.currentTimeMillis()) throw badRequest("一键登录校验失败，请重试")
        val phone = store.config.demoPhone
        val user = store.users.values.firstOrNull { it.phone == phone }
            ?: User(store.newId(), phone, "用户" + phone.takeLast(4)).also { store.users[it.id] = it }
        user.lastLoginTime = now()
        store.issueTokens(user.id) + linkedMapOf(
            "user" to linkedMapOf("id" to user.id, "phone" to user.phone, "nickname" to user.nickname, "avatar" to user.avatar, "status" to user.status),
            "authMethod" to "ONE_CLICK",
            "carrier" to null,
        )
    }

    // Rotation: a valid refresh token is spent and a new pair issued; a bad one gets HTTP 401.
    on("POST", "users/refresh", public = true) { c ->
        val refresh = c.json.s("refreshToken").orEmpty()
        val grant = c.store.refreshTokens[refresh]
        if (grant == null || grant.expiresAt < System.currentTimeMillis() || grant.userId !in c.store.users) {
            throw ApiError(401, 401, "刷新令牌无效，请重新登录")
        }
        c.store.rotate(refresh, grant.userId)
    }

    on("POST", "users/logout") { c ->
        val refresh = c.json.s("refreshToken")
        if (refresh != null && c.store.refreshTokens[refresh]?.userId == c.uid) c.store.revoke(refresh)
        // The access token of this call goes too, even without a matching refresh token.
        c.header("Authorization")?.removePrefix("Bearer")?.trim()?.let { c.store.sessions.remove(it) }
        null
    }

    on("GET", "users/profile") { c ->
        val u = c.store.user(c.uid)
        linkedMapOf(
            "id" to u.id, "phone" to u.phone, "nickname" to u.nickname, "avatar" to u.avatar,
            "status" to u.status, "createTime" to u.createTime, "lastLoginTime" to u.lastLoginTime,
        )
    }

    on("PUT", "users/profile") { c ->
        val u = c.store.user(c.uid)
        c.json.s("nickname")?.trim()?.let {
            if (it.isEmpty() || it.length > 30) throw badRequest("昵称需为 1–30 个字")
            u.nickname = it
        }
        c.json.s("avatar")?.let { u.avatar = it }
        null
    }

    on("POST", "users/heartbeat") { c ->
        c.store.user(c.uid).lastHeartbeat = linkedMapOf(
            "deviceId" to c.json.s("deviceId"), "platform" to c.json.s("platform"),
            "version" to c.json.s("version"), "versionCode" to c.json.i("versionCode"), "time" to now(),
        )
        null
    }
}
