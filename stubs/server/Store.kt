/*
 * Stand-in for the app backend's database, written for this project: the in-memory store of the
 * stand-in server (users and tokens, items and their location history, location and category
 * trees, groups, schedules, settings, files, AI usage, orders, agent runs) and the rules the
 * endpoints share: who sees what, resolving location and category text to tree nodes, and the
 * tree edits that rewrite the items' text. Tests reach it as server.store.
 */
package stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class User(
    val id: String,
    val phone: String,
    var nickname: String?,
    var avatar: String? = null,
    var status: Int = 1,
    val createTime: String = now(),
    var lastLoginTime: String? = null,
    var lastHeartbeat: Map<String, Any?>? = null,
)

class Session(val userId: String, var refreshToken: String, val expiresAt: Long)
class RefreshGrant(val userId: String, val expiresAt: Long)

/** An item, with exactly the fields of the app's ItemDto. */
data class Item(
    val id: String,
    var userId: String?,
    var groupId: String? = null,
    var name: String = "",
    var description: String? = null,
    var category: String? = null,
    var categoryId: String? = null,
    var location: String? = "",
    var locationId: String? = null,
    var locationDetail: String? = null,
    var imageUrl: String? = null,
    var tags: String? = null,
    var value: Double? = null,
    var brand: String? = null,
    var model: String? = null,
    var serialNumber: String? = null,
    var purchaseDate: String? = null,
    var warranty: String? = null,
    var expiryDate: String? = null,
    var quantity: Int? = null,
    var unit: String? = null,
    var status: Int? = 1,
    var borrowedTo: String? = null,
    var borrowedAt: String? = null,
    var remark: String? = null,
    var createTime: String? = now(),
    var updateTime: String? = now(),
    var createBy: String? = null,
    var updateBy: String? = null,
)

/** One move of an item, with the fields of the app's LocationHistoryEntry. */
class History(
    val id: String, val itemId: String, val userId: String,
    val fromLocationId: String?, val fromPath: String?, val toLocationId: String?, val toPath: String?,
    val createTime: String = now(),
)

/** A location (kind LOC) or category (kind CAT) node; personal nodes carry ownerId, group ones groupId. */
class Node(
    val id: String,
    val kind: String,
    var parentId: String?,
    val groupId: String?,
    val ownerId: String?,
    var name: String,
    val system: Boolean = false,
    val icon: String? = null,
    val sortOrder: Int = 0,
)

class Member(val userId: String, var role: Int, val joinTime: String = now())

class Group(
    val id: String,
    var name: String,
    var description: String?,
    val ownerId: String,
    val members: LinkedHashMap<String, Member> = LinkedHashMap(),
    var inviteCode: String? = null,
    var inviteExpire: String? = null,
    val maxMembers: Int = 20,
    val createTime: String = now(),
)

class StoredFile(val contentType: String, val bytes: ByteArray)

/** A day's AI call, with the fields of the app's AiUsageRecordDto. */
class UsageRecord(
    val id: String, val userId: String, val requestId: String, val model: String, val requestType: String,
    val inputText: String, val outputText: String, val inputTokens: Int, val outputTokens: Int, val totalTokens: Int,
    val cost: Double, val responseTime: Long, val status: Int, val errorMessage: String?,
    val createTime: String = now(), val updateTime: String = createTime,
)

/** A membership the user holds. No endpoint writes one: a billing stand-in never gets paid. */
class Membership(
    val planId: String,
    val planName: String,
    val memberType: Int,
    val startTime: String,
    /** ISO local date-time. */
    val expireTime: String,
    val autoRenew: Boolean = false,
)

class Plan(val id: String, val planName: String, val planType: String, val price: Double, val originalPrice: Double, val validDays: Int, val dailyUsageLimit: Int, val privileges: List<String>)
class MembershipOrder(val id: String, val userId: String, val planId: String, val autoRenew: Boolean, var status: String = "PENDING", val createTime: String = now())

class SyncState(val data: LinkedHashMap<String, JsonElement> = LinkedHashMap(), var version: Int = 0)

const val LOC = "loc"
const val CAT = "cat"
const val ROLE_OWNER = 1
const val ROLE_ADMIN = 2
const val ROLE_MEMBER = 3

class Store(val config: StubConfig) {
    private var seq = 1000L
    private val random = SecureRandom()

    val users = LinkedHashMap<String, User>()
    /** Auth tokens issued by users/aliyun/auth-token: token → expiry (ms). Removed once used. */
    val authTokens = HashMap<String, Long>()
    val sessions = HashMap<String, Session>()
    val refreshTokens = HashMap<String, RefreshGrant>()
    val items = LinkedHashMap<String, Item>()
    val history = ArrayList<History>()
    val nodes = LinkedHashMap<String, Node>()
    val groups = LinkedHashMap<String, Group>()
    val schedules = LinkedHashMap<String, Schedule>()
    val settings = HashMap<String, SyncState>()
    val files = HashMap<String, StoredFile>()
    val usage = ArrayList<UsageRecord>()
    val featureRequests = ArrayList<Map<String, Any?>>()
    val feedback = ArrayList<Map<String, Any?>>()
    val offlineReports = ArrayList<Map<String, Any?>>()
    val plans = listOf(
        Plan("plan_month", "月度会员", "MONTHLY", 12.0, 18.0, 30, 500, listOf("每日 500 次智能识别", "细心模式", "拍照识物")),
        Plan("plan_year", "年度会员", "YEARLY", 98.0, 216.0, 365, 500, listOf("每日 500 次智能识别", "细心模式", "拍照识物", "优先体验新功能")),
    )
    val orders = LinkedHashMap<String, MembershipOrder>()
    val payments = LinkedHashMap<String, Map<String, Any?>>()
    /** Memberships by user id. Only tests write here (to act out a paid user); no endpoint does. */
    val memberships = HashMap<String, Membership>()
    val runs = ConcurrentHashMap<String, AgentRun>()
    /** The agent modes the server offers; only tests change it (to act out a server that offers none). */
    @Volatile var agentModes = listOf("auto", "solo")

    init {
        // 系统分类（id 以 sys_ 开头，全员共用，不可管理）。
        listOf(
            Triple("服饰鞋包", "apparel", listOf("衣物" to "clothes", "鞋类" to "shoes", "包" to "bags")),
            Triple("文娱学习", "culture", listOf("书籍" to "books", "玩具" to "toys", "文具" to "stationery")),
            Triple("数码电器", "digital", listOf("电子设备" to "electronics")),
            Triple("居家日用", "home", listOf("日用品" to "daily", "工具" to "tools")),
            Triple("医药健康", "health", listOf("药品" to "medicine", "医疗用品" to "medical")),
            Triple("食品饮料", "food_drink", listOf("食品" to "food", "酒类" to "liquor", "茶叶" to "tea", "咖啡" to "coffee")),
            Triple("其他", "other", emptyList()),
        ).forEachIndexed { i, (name, key, children) ->
            nodes["sys_$key"] = Node("sys_$key", CAT, null, null, null, name, system = true, icon = key, sortOrder = i)
            children.forEachIndexed { j, (child, childKey) ->
                nodes["sys_$childKey"] = Node("sys_$childKey", CAT, "sys_$key", null, null, child, system = true, icon = childKey, sortOrder = j)
            }
        }
    }

    fun newId(): String = (++seq).toString()
    fun token(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun code(length: Int): String = (1..length).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")

    // ---- users and tokens ----

    fun user(uid: String): User = users[uid] ?: throw ApiError(401, 401, "用户不存在")

    /** Issues an access token and a refresh token for [uid]. */
    fun issueTokens(uid: String): Map<String, Any> {
        val refresh = token()
        val access = token()
        val expiresAt = System.currentTimeMillis() + config.accessTtlMillis
        refreshTokens[refresh] = RefreshGrant(uid, System.currentTimeMillis() + 30L * 24 * 3600_000)
        sessions[access] = Session(uid, refresh, expiresAt)
        return linkedMapOf("accessToken" to access, "refreshToken" to refresh, "expiresAt" to expiresAt)
    }

    /**
     * Spends a refresh token for a new pair. Access tokens already out stay valid until they
     * expire (calls in flight keep working) and now belong to the new refresh token.
     */
    fun rotate(refresh: String, uid: String): Map<String, Any> {
        refreshTokens.remove(refresh)
        val pair = issueTokens(uid)
        sessions.values.filter { it.refreshToken == refresh }.forEach { it.refreshToken = pair["refreshToken"] as String }
        return pair
    }

    /** Revokes a refresh token and every access token issued with it. */
    fun revoke(refresh: String) {
        refreshTokens.remove(refresh)
        sessions.values.removeIf { it.refreshToken == refresh }
    }

    // ---- groups and visibility ----

    fun group(gid: String): Group = groups[gid] ?: throw notFound("分组不存在")

    /** The caller's membership in [gid]: 404 for an unknown group, 403 for an outsider. */
    fun member(gid: String, uid: String): Member = group(gid).members[uid] ?: throw forbidden("你不在该分组中")

    fun canSee(uid: String, item: Item): Boolean =
        if (item.groupId == null) item.userId == uid else groups[item.groupId]?.members?.containsKey(uid) == true

    /** Personal items plus the items of every group the user belongs to, newest first. */
    fun visibleItems(uid: String): List<Item> =
        items.values.filter { canSee(uid, it) }.sortedWith(compareByDescending<Item> { it.updateTime }.thenByDescending { it.id.toLongOrNull() })

    fun item(uid: String, id: String): Item = items[id]?.takeIf { canSee(uid, it) } ?: throw ApiError(404, 4001, "物品不存在")

    /** Exact, case-insensitive name match; personal items first, then the most recently updated. */
    fun findByName(uid: String, name: String): Item? = visibleItems(uid)
        .filter { it.name.trim().equals(name.trim(), ignoreCase = true) }
        .minByOrNull { if (it.groupId == null) 0 else 1 }

    // ---- trees ----

    private fun inScope(n: Node, gid: String?, uid: String) = if (gid != null) n.groupId == gid else n.groupId == null && n.ownerId == uid

    /** The nodes of one scope (a group, or the user's personal tree); categories add the system nodes. */
    fun scopeNodes(kind: String, gid: String?, uid: String): List<Node> =
        nodes.values.filter { it.kind == kind && (it.system || inScope(it, gid, uid)) }

    /** A node the caller may use: 404 when unknown, 403 when it belongs to a group the caller is not in. */
    fun node(kind: String, id: String, uid: String): Node {
        val n = nodes[id]?.takeIf { it.kind == kind } ?: throw notFound(if (kind == LOC) "位置不存在" else "分类不存在")
        when {
            n.system -> {}
            n.groupId != null -> member(n.groupId, uid)
            n.ownerId != uid -> throw notFound(if (kind == LOC) "位置不存在" else "分类不存在")
        }
        return n
    }

    fun children(n: Node): List<Node> = nodes.values.filter { it.parentId == n.id }

    fun subtree(n: Node): List<Node> = listOf(n) + children(n).flatMap { subtree(it) }

    fun pathOf(n: Node): String = generateSequence(n) { it.parentId?.let(nodes::get) }.map { it.name }.toList().reversed().joinToString("/")

    fun depthOf(n: Node): Int = generateSequence(n) { it.parentId?.let(nodes::get) }.count()

    fun addNode(kind: String, name: String, parentId: String?, gid: String?, uid: String): Node =
        Node(newId(), kind, parentId, gid, if (gid == null) uid else null, name).also { nodes[it.id] = it }

    /** The location node for a path "A/B" in a scope, creating the missing nodes; blank text gives null. */
    fun locationFor(text: String, gid: String?, uid: String): Node? {
        var parent: Node? = null
        for (part in text.split("/").map { it.trim() }.filter { it.isNotEmpty() }) {
            parent = scopeNodes(LOC, gid, uid).firstOrNull { it.parentId == parent?.id && it.name == part }
                ?: addNode(LOC, part, parent?.id, gid, uid)
        }
        return parent
    }

    /** A category node by name: the scope's own nodes first, then the system ones. */
    fun categoryFor(name: String, gid: String?, uid: String): Node? =
        scopeNodes(CAT, gid, uid).sortedBy { it.system }.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }

    /** The items that belong to a node's scope. */
    fun scopeItems(gid: String?, ownerUid: String?): List<Item> =
        items.values.filter { if (gid != null) it.groupId == gid else it.groupId == null && it.userId == ownerUid }

    // ---- item writes ----

    /** Creates an item, or replaces every field of [existing] (PUT is a full replacement). */
    fun writeItem(uid: String, existing: Item?, o: JsonObject): Item {
        val name = o.s("name")?.trim().orEmpty()
        if (name.isEmpty()) throw badRequest("物品名称不能为空")
        val gid = o.s("groupId")?.takeIf { it.isNotBlank() }
        if (gid != null) member(gid, uid)
        val item = existing ?: Item(newId(), uid, createBy = uid)
        val fromId = existing?.locationId
        val fromPath = existing?.location
        item.apply {
            groupId = gid
            if (gid == null && userId != uid) userId = uid
            this.name = name
            description = o.s("description"); locationDetail = o.s("locationDetail"); imageUrl = o.s("imageUrl")
            tags = o.s("tags"); value = o.d("value"); brand = o.s("brand"); model = o.s("model")
            serialNumber = o.s("serialNumber"); purchaseDate = o.s("purchaseDate"); warranty = o.s("warranty")
            expiryDate = o.s("expiryDate"); quantity = o.i("quantity"); unit = o.s("unit"); remark = o.s("remark")
            status = o.i("status") ?: 1
            borrowedTo = o.s("borrowedTo"); borrowedAt = o.s("borrowedAt")
            updateTime = now(); updateBy = uid
        }
        placeLocation(item, o.s("location")?.trim().orEmpty(), o.s("locationId"), uid)
        placeCategory(item, o.s("category")?.trim(), o.s("categoryId"), uid)
        items[item.id] = item
        if ((existing == null && !item.location.isNullOrBlank()) ||
            (existing != null && (fromId != item.locationId || fromPath != item.location))
        ) {
            history += History(newId(), item.id, uid, fromId, fromPath, item.locationId, item.location)
        }
        return item
    }

    /** Location text wins; a locationId is kept only while it names the same path. Blank text = pending. */
    private fun placeLocation(item: Item, text: String, locationId: String?, uid: String) {
        val given = locationId?.let { nodes[it] }?.takeIf { it.kind == LOC && inScope(it, item.groupId, uid) }
        val node = when {
            given != null && (text.isEmpty() || pathOf(given) == text) -> given
            else -> locationFor(text, item.groupId, uid)
        }
        item.locationId = node?.id
        item.location = node?.let(::pathOf) ?: ""
    }

    private fun placeCategory(item: Item, text: String?, categoryId: String?, uid: String) {
        val given = categoryId?.let { nodes[it] }?.takeIf { it.kind == CAT && (it.system || inScope(it, item.groupId, uid)) }
        val node = when {
            given != null && (text.isNullOrEmpty() || given.name == text) -> given
            text.isNullOrEmpty() -> null
            else -> categoryFor(text, item.groupId, uid)
        }
        item.categoryId = node?.id
        item.category = node?.name ?: text?.takeIf { it.isNotEmpty() }
    }

    /** Moves an item to another node of [kind]; a null location leaves the item pending. */
    fun reassign(item: Item, kind: String, to: Node?, uid: String) {
        if (kind == CAT) {
            item.categoryId = to?.id
            item.category = to?.name
        } else {
            val from = item.locationId to item.location
            item.locationId = to?.id
            item.location = to?.let(::pathOf) ?: ""
            history += History(newId(), item.id, uid, from.first, from.second, item.locationId, item.location)
        }
        item.updateTime = now()
        item.updateBy = uid
    }

    /** Rewrites every item's location path and category name after a rename or move. */
    fun refreshItemTexts() {
        for (item in items.values) {
            item.locationId?.let(nodes::get)?.let { item.location = pathOf(it) }
            item.categoryId?.let(nodes::get)?.let { item.category = it.name }
        }
    }

    private fun itemsAt(kind: String, n: Node) = items.values.filter { (if (kind == CAT) it.categoryId else it.locationId) == n.id }

    /** Merge: the source's items and children go to the target, same-named children merge in turn. */
    fun mergeNode(src: Node, dst: Node, uid: String) {
        itemsAt(src.kind, src).forEach { reassign(it, src.kind, dst, uid) }
        for (child in children(src)) {
            val same = children(dst).firstOrNull { it.name == child.name && it.id != child.id }
            if (same != null) mergeNode(child, same, uid) else child.parentId = dst.id
        }
        nodes.remove(src.id)
        refreshItemTexts()
    }

    /** Delete: items go to [itemsTo] (pending when null), children move up to the parent. */
    fun deleteNode(n: Node, itemsTo: Node?, uid: String) {
        itemsAt(n.kind, n).forEach { reassign(it, n.kind, itemsTo, uid) }
        children(n).forEach { it.parentId = n.parentId }
        nodes.remove(n.id)
        refreshItemTexts()
    }

    /** Deletes a group with its items and its trees. */
    fun deleteGroup(g: Group) {
        groups.remove(g.id)
        items.values.removeIf { it.groupId == g.id }
        nodes.values.removeIf { it.groupId == g.id }
    }

    // ---- AI usage ----

    fun usageToday(uid: String): List<UsageRecord> {
        val today = now().substring(0, 10)
        return usage.filter { it.userId == uid && it.createTime.startsWith(today) }
    }

    /** The active membership, or null; one whose expiry has passed no longer counts. */
    fun activeMembership(uid: String): Membership? =
        memberships[uid]?.takeIf { it.expireTime > iso(java.time.LocalDateTime.now()) }

    fun dailyLimit(uid: String): Int =
        activeMembership(uid)?.let { m -> plans.firstOrNull { it.id == m.planId }?.dailyUsageLimit } ?: config.aiDailyLimit
}
