/*
 * Stand-in for the app backend's location and category services, written for this project:
 * flat lists with parentId per scope (personal or a group), create, rename, move, merge (items
 * and children follow) and delete, each rewriting the items' location or category text; the
 * shared system categories (ids sys_…) can't be changed. locations/suggest proposes, from the
 * stored tree, merges of same-named locations, renames of names with stray marks and moves of
 * empty locations under the room their name starts with.
 */
package stubs.server

/** Node JSON with its path, depth and item counts within its scope. */
private fun Store.nodeJson(n: Node, scopeItems: List<Item>): Map<String, Any?> {
    val at = { id: String -> scopeItems.count { (if (n.kind == CAT) it.categoryId else it.locationId) == id }.toLong() }
    val map = linkedMapOf<String, Any?>("id" to n.id, "parentId" to n.parentId, "groupId" to n.groupId, "name" to n.name)
    if (n.kind == LOC) map["path"] = pathOf(n)
    map["depth"] = depthOf(n)
    if (n.kind == CAT) {
        map["icon"] = n.icon
        map["system"] = n.system
    }
    map["sortOrder"] = n.sortOrder
    map["itemCount"] = at(n.id)
    map["totalCount"] = subtree(n).sumOf { at(it.id) }
    return map
}

private fun Call.scopeGroup(): String? = (q("groupId") ?: json.s("groupId"))?.takeIf { it.isNotBlank() }?.also { store.member(it, uid) }

private fun Store.listScope(kind: String, gid: String?, uid: String): List<Map<String, Any?>> {
    val scopeItems = scopeItems(gid, uid)
    return scopeNodes(kind, gid, uid).sortedWith(compareBy({ depthOf(it) }, { it.sortOrder }, { it.name })).map { nodeJson(it, scopeItems) }
}

private fun Store.sibling(kind: String, n: Node?, parentId: String?, name: String, gid: String?, uid: String) {
    if (scopeNodes(kind, gid, uid).any { it.parentId == parentId && it.name == name && it !== n }) {
        throw conflict(if (kind == LOC) "同一层已有「$name」" else "已有分类「$name」")
    }
}

private fun Call.created(kind: String): Map<String, Any?> {
    val name = json.s("name")?.trim().orEmpty()
    if (name.isEmpty()) throw badRequest("名称不能为空")
    val gid = scopeGroup()
    val parent = json.s("parentId")?.takeIf { it.isNotBlank() }?.let { store.node(kind, it, uid) }
    if (parent != null && !parent.system && parent.groupId != gid) throw badRequest("上级不在同一范围")
    if (kind == LOC && parent != null && store.depthOf(parent) >= 8) throw badRequest("位置最多 8 层")
    store.sibling(kind, null, parent?.id, name, gid, uid)
    val n = store.addNode(kind, name, parent?.id, gid, uid)
    return store.nodeJson(n, store.scopeItems(gid, uid))
}

private fun Call.owned(kind: String, id: String): Node {
    val n = store.node(kind, id, uid)
    if (n.system) throw forbidden("系统分类不能修改")
    return n
}

private fun Call.merged(kind: String): Map<String, Any?> {
    val src = owned(kind, p("id"))
    val dst = store.node(kind, json.s("targetId") ?: throw badRequest("targetId 不能为空"), uid)
    if (!dst.system && dst.groupId != src.groupId) throw badRequest("只能合并到同一范围")
    if (store.subtree(src).any { it.id == dst.id }) throw badRequest("不能合并到自己或自己的下级")
    store.mergeNode(src, dst, uid)
    return store.nodeJson(dst, store.scopeItems(src.groupId, src.ownerId))
}

fun Router.treeRoutes() {
    on("GET", "locations") { c -> c.store.listScope(LOC, c.scopeGroup(), c.uid) }
    on("GET", "categories") { c -> c.store.listScope(CAT, c.scopeGroup(), c.uid) }
    on("POST", "locations") { c -> c.created(LOC) }
    on("POST", "categories") { c -> c.created(CAT) }
    on("POST", "locations/{id}/merge") { c -> c.merged(LOC) }
    on("POST", "categories/{id}/merge") { c -> c.merged(CAT) }

    // Rename sends name; a move sends parentId or moveToRoot:true.
    on("PUT", "locations/{id}") { c ->
        val store = c.store
        val n = c.owned(LOC, c.p("id"))
        val name = c.json.s("name")?.trim()
        val parentId = when {
            c.json.b("moveToRoot") == true -> null
            c.json.s("parentId") != null -> store.node(LOC, c.json.s("parentId")!!, c.uid).also {
                if (it.groupId != n.groupId) throw badRequest("只能移到同一范围的位置下")
                if (store.subtree(n).any { s -> s.id == it.id }) throw badRequest("不能移到自己或自己的下级里")
            }.id
            else -> n.parentId
        }
        if (name != null && name.isEmpty()) throw badRequest("名称不能为空")
        store.sibling(LOC, n, parentId, name ?: n.name, n.groupId, c.uid)
        n.name = name ?: n.name
        n.parentId = parentId
        store.refreshItemTexts()
        store.nodeJson(n, store.scopeItems(n.groupId, n.ownerId))
    }

    on("PUT", "categories/{id}") { c ->
        val n = c.owned(CAT, c.p("id"))
        val name = c.json.s("name")?.trim().orEmpty()
        if (name.isEmpty()) throw badRequest("名称不能为空")
        c.store.sibling(CAT, n, n.parentId, name, n.groupId, c.uid)
        n.name = name
        c.store.refreshItemTexts()
        c.store.nodeJson(n, c.store.scopeItems(n.groupId, n.ownerId))
    }

    // Items move to the parent; at a root they become pending. Children move up.
    on("DELETE", "locations/{id}") { c ->
        val n = c.owned(LOC, c.p("id"))
        c.store.deleteNode(n, n.parentId?.let(c.store.nodes::get), c.uid)
        null
    }

    // Items move to the parent category, or to 其他 when there is none. Children become roots.
    on("DELETE", "categories/{id}") { c ->
        val n = c.owned(CAT, c.p("id"))
        val to = n.parentId?.let(c.store.nodes::get) ?: c.store.nodes.getValue("sys_other")
        c.store.children(n).forEach { it.parentId = null }
        c.store.deleteNode(n, to, c.uid)
        null
    }

    on("POST", "locations/suggest") { c -> c.store.suggest(c.scopeGroup(), c.uid) }
}

private val STRAY = Regex("[\\s\\p{Punct}，。、；：！？（）【】《》“”‘’·…]+")

/** Rule-based suggestions over one scope's tree. */
private fun Store.suggest(gid: String?, uid: String): Map<String, Any?> {
    val all = scopeNodes(LOC, gid, uid)
    val scopeItems = scopeItems(gid, uid)
    val total = { n: Node -> subtree(n).sumOf { s -> scopeItems.count { it.locationId == s.id } } }
    val norm = { n: Node -> n.name.replace(STRAY, "").lowercase() }
    val out = ArrayList<Map<String, Any?>>()
    val used = HashSet<String>()
    fun add(action: String, src: Node, dst: Node?, newName: String?, reason: String) {
        used += src.id
        out += linkedMapOf(
            "action" to action, "sourceId" to src.id, "sourcePath" to pathOf(src), "targetId" to dst?.id,
            "targetPath" to dst?.let(::pathOf), "newName" to newName, "reason" to reason,
        )
    }
    // Siblings with the same name once spaces and marks are dropped: merge the smaller into the larger.
    all.groupBy { it.parentId to norm(it) }.values.filter { it.size > 1 }.forEach { same ->
        val keep = same.maxWith(compareBy<Node> { total(it) }.thenByDescending { it.id.toLong() })
        same.filter { it !== keep }.forEach { add("merge", it, keep, null, "和「${pathOf(keep)}」同名，合并后物品放在一起") }
    }
    // A nested node named like a root elsewhere: it is likely that room, put in the wrong place.
    val roots = all.filter { it.parentId == null }
    all.filter { it.parentId != null && it.id !in used }.forEach { n ->
        roots.firstOrNull { norm(it) == norm(n) && subtree(it).none { s -> s.id == n.id } }
            ?.let { add("merge", n, it, null, "和顶层位置「${it.name}」同名") }
    }
    // Stray spaces, or marks at either end: 「 抽屉。」 → 「抽屉」.
    all.filter { it.id !in used }.forEach { n ->
        val clean = n.name.replace(Regex("\\s+"), " ").trim().trim { ch -> ch in ",.;:!?，。、；：！？·…" }.trim()
        if (clean != n.name && clean.isNotEmpty()) add("rename", n, null, clean, "名字里有多余的空格或符号")
    }
    // An empty root whose name starts with another root's name, e.g. 卧室衣柜 next to 卧室.
    roots.filter { it.id !in used && total(it) == 0 && children(it).isEmpty() }.forEach { n ->
        roots.filter { it !== n && it.name.length < n.name.length && n.name.startsWith(it.name) }.maxByOrNull { it.name.length }
            ?.let { add("move", n, it, null, "「${n.name}」还没有物品，看起来属于「${it.name}」") }
    }
    return linkedMapOf("suggestions" to out, "note" to if (out.isEmpty()) "位置整理得不错，暂时没有建议" else "共 ${out.size} 条建议")
}
