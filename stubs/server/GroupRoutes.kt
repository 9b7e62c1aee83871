/*
 * Stand-in for the app backend's group service, written for this project, on the paths
 * network/GroupApiService names: create, list, get, members, invite code
 * (get or create, revoke), join by code, remove a member, leave and delete, with the roles
 * owner (1), admin (2) and member (3). A group's items, locations and categories are shared by
 * its members.
 */
package stubs.server

import java.time.LocalDateTime

private fun Store.groupJson(g: Group, uid: String): Map<String, Any?> = linkedMapOf(
    "id" to g.id, "name" to g.name, "description" to g.description, "myRole" to g.members[uid]?.role,
    "memberCount" to g.members.size, "maxMembers" to g.maxMembers, "itemCount" to items.values.count { it.groupId == g.id },
    "createTime" to g.createTime,
)

/** The group with the caller in it at [maxRole] or better (owner 1 < admin 2 < member 3). */
private fun Call.groupAs(maxRole: Int, what: String): Group {
    val g = store.group(p("groupId"))
    if (store.member(g.id, uid).role > maxRole) throw forbidden("只有${what}可以这样做")
    return g
}

private fun Store.activeCode(g: Group): String? = g.inviteCode?.takeIf { (g.inviteExpire ?: "") > now() }

/**
 * The group screens read a refusal's message from a 2xx body only (Retrofit's body() is null
 * otherwise), so the group routes answer a refusal with HTTP 200 and its code in the envelope.
 */
private fun Router.onGroup(method: String, path: String, handler: (Call) -> Any?) = on(method, path) { c ->
    try { handler(c) } catch (e: ApiError) { throw ApiError(200, e.code, e.message.orEmpty()) }
}

fun Router.groupRoutes() {
    onGroup("GET", "groups") { c ->
        val mine = c.store.groups.values.filter { c.uid in it.members }.sortedByDescending { it.createTime }
        paged(mine.map { c.store.groupJson(it, c.uid) }, c.qInt("page", 1), c.qInt("size", 20), 1)
    }

    onGroup("POST", "groups") { c ->
        val name = c.json.s("name")?.trim().orEmpty()
        val description = c.json.s("description")?.trim()?.takeIf { it.isNotEmpty() }
        if (name.isEmpty() || name.length > 50) throw badRequest("组名需为 1–50 个字")
        if ((description?.length ?: 0) > 200) throw badRequest("简介最多 200 字")
        val g = Group(c.store.newId(), name, description, c.uid)
        g.members[c.uid] = Member(c.uid, ROLE_OWNER)
        c.store.groups[g.id] = g
        c.store.groupJson(g, c.uid)
    }

    onGroup("POST", "groups/join") { c ->
        val code = c.json.s("inviteCode")?.trim()?.uppercase().orEmpty()
        val g = c.store.groups.values.firstOrNull { code.isNotEmpty() && c.store.activeCode(it) == code }
            ?: throw notFound("邀请码无效或已过期")
        if (c.uid in g.members) throw conflict("你已经在「${g.name}」里了")
        if (g.members.size >= g.maxMembers) throw conflict("「${g.name}」人数已满")
        g.members[c.uid] = Member(c.uid, ROLE_MEMBER)
        c.store.groupJson(g, c.uid)
    }

    onGroup("GET", "groups/{groupId}") { c ->
        c.store.member(c.p("groupId"), c.uid)
        c.store.groupJson(c.store.group(c.p("groupId")), c.uid)
    }

    onGroup("GET", "groups/{groupId}/members") { c ->
        c.store.member(c.p("groupId"), c.uid)
        val members = c.store.group(c.p("groupId")).members.values.sortedWith(compareBy({ it.role }, { it.joinTime })).map {
            linkedMapOf("userId" to it.userId, "nickname" to c.store.users[it.userId]?.nickname, "role" to it.role, "joinTime" to it.joinTime)
        }
        paged(members, c.qInt("page", 1), c.qInt("size", 100), 1)
    }

    // Owner or admin; an active code is reused, otherwise a new one lasts 7 days.
    onGroup("GET", "groups/{groupId}/invite-code") { c ->
        val g = c.groupAs(ROLE_ADMIN, "组长或管理员")
        if (c.store.activeCode(g) == null) {
            g.inviteCode = c.store.code(8)
            g.inviteExpire = fmt(LocalDateTime.now().plusDays(7))
        }
        linkedMapOf("inviteCode" to g.inviteCode, "expireTime" to g.inviteExpire)
    }

    onGroup("DELETE", "groups/{groupId}/invite-code") { c ->
        val g = c.groupAs(ROLE_ADMIN, "组长或管理员")
        g.inviteCode = null
        g.inviteExpire = null
        null
    }

    // Owner or admin, and only someone of a lower role than the caller.
    onGroup("DELETE", "groups/{groupId}/members/{userId}") { c ->
        val g = c.groupAs(ROLE_ADMIN, "组长或管理员")
        val target = g.members[c.p("userId")] ?: throw notFound("该成员不在组里")
        if (target.role <= g.members.getValue(c.uid).role) throw forbidden("不能移除同级或更高角色的成员")
        g.members.remove(target.userId)
        null
    }

    onGroup("POST", "groups/{groupId}/leave") { c ->
        val g = c.store.group(c.p("groupId"))
        if (c.store.member(g.id, c.uid).role == ROLE_OWNER) throw badRequest("组长不能退出，请先解散分组")
        g.members.remove(c.uid)
        null
    }

    onGroup("DELETE", "groups/{groupId}") { c ->
        c.store.deleteGroup(c.groupAs(ROLE_OWNER, "组长"))
        null
    }
}
