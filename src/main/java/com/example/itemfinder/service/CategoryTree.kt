/*
 * Builds in-memory lookups over a flat list of category nodes and answers tree queries without
 * I/O. The constructor indexes nodes by id and groups them under a checked parent. roots,
 * children, subtreeIds and the frequency score all read these precomputed child lists. familyOf
 * and iconKeyFor walk raw parentId links through the id index instead.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.CategoryNode

/**
 * 分类树的纯逻辑层(无 I/O、无 android 依赖)。
 *
 * 容错设计:
 *   - 单个节点 `parentId` 指向缺失节点时,按根处理
 *   - 自引用(`parentId == id`)同样按根处理
 *   - 子节点按 sort_order→name 排好
 */
class CategoryTree(nodes: List<CategoryNode>) {

    /** 全部节点按 id 索引,用于 `node(id)` 与父链回溯。 */
    private val byId: Map<String, CategoryNode> = nodes.associateBy { it.id }

    /**
     * parentId(null 表示根)-> 子节点列表。
     * 同一 parentId 下按 sort_order 升序、name 升序兜底保证稳定顺序。
     */
    private val childrenOf: Map<String?, List<CategoryNode>> =
        nodes.groupBy { n -> n.parentId?.takeIf { it in byId && it != n.id } }
            .mapValues { (_, list) -> list.sortedWith(SIBLING_ORDER) }

    /**
     * Reads the id index. associateBy keeps only the last node per id, while childrenOf keeps
     * every duplicate.
     */
    val isEmpty: Boolean get() = byId.isEmpty()

    /** 单点查找;id 不存在返回 null。 */
    fun node(id: String?): CategoryNode? = id?.let { byId[it] }

    /** 全部根节点(parentId 缺失/找不到 → 当根)。 */
    fun roots(): List<CategoryNode> = childrenOf[null] ?: emptyList()

    /** [id] 的直接子节点,含系统和自定义。 */
    fun children(id: String): List<CategoryNode> = childrenOf[id] ?: emptyList()

    /**
     * 沿父链回溯到最顶层的祖先节点。
     * 给定 id 找不到时返回 null;父链存在环或缺失时停留在已到达的最高节点(尽力而为)。
     */
    fun familyOf(id: String?): CategoryNode? {
        var cur = node(id) ?: return null
        // The seen set stops the walk on a parent cycle. With a→b→a, starting at a it visits a and
        // then b, fails to add a again, and returns a.
        val seen = HashSet<String>()
        while (seen.add(cur.id)) {
            val parent = cur.parentId ?: break
            // A parentId that names no node ends the walk, so the node holding that id is returned
            // as the top.
            cur = byId[parent] ?: break
        }
        return cur
    }

    /** 把 [categoryId] 解析为家族名;找不到家族或家族无名时返回 [fallback]。 */
    fun familyNameOf(categoryId: String?, fallback: String): String =
        familyOf(categoryId)?.name ?: fallback

    /**
     * 节点子树 ID 集合(含自身,深度优先)。
     * 给定 id 找不到返回空集。
     */
    fun subtreeIds(id: String): Set<String> {
        if (id !in byId) return emptySet()
        val result = LinkedHashSet<String>()
        val queue = ArrayDeque<String>().apply { addLast(id) }
        while (queue.isNotEmpty()) {
            // Taking from the end makes the deque a stack, which gives depth-first order. Two
            // existing nodes that name each other as parent form a cycle in childrenOf, and the
            // result set check below keeps that from looping forever.
            val cur = queue.removeLast()
            if (!result.add(cur)) continue
            children(cur).forEach { queue.addLast(it.id) }
        }
        return result
    }

    /**
     * 常用分:value > 0 的节点按 value ↓、name ↑ 排序,前 [limit] 个。
     */
    fun frequent(limit: Int): List<CategoryNode> =
        byId.values.asSequence()
            .map { it to it.frequencyScore }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<CategoryNode, Long>> { it.second }.thenBy { it.first.name })
            .take(limit)
            .map { it.first }
            .toList()

    /**
     * 有子节点的节点取自身 `itemCount`,叶子节点取 `totalCount`。
     */
    private val CategoryNode.frequencyScore: Long
        get() = if (children(id).isNotEmpty()) itemCount else totalCount

    /**
     * 节点的实际图标键:自身填了用自己,没填就用父节点的非空图标;都没有返回 null。
     * 同名兜底留给调用方用 [findByName] 显式拿到节点后再读一次。
     */
    fun iconKeyFor(id: String?): String? {
        val cur = node(id) ?: return null
        if (!cur.icon.isNullOrBlank()) return cur.icon
        val parent = cur.parentId?.let { byId[it] } ?: return null
        return parent.icon?.takeIf { it.isNotBlank() }
    }

    /**
     * 按精确"分类名"找节点。同名时优先选系统节点;都不是或都是则选第一个出现的。
     */
    fun findByName(name: String?): CategoryNode? {
        val key = name?.trim().orEmpty()
        if (key.isEmpty()) return null
        val candidates = byId.values.filter { it.name == key }
        return candidates.firstOrNull { it.system }
            ?: candidates.firstOrNull()
    }

    companion object {
        /**
         * 判定 id 是否是系统基线 id 的客户端规则:以 `sys_` 开头。
         */
        fun isSystemId(id: String?): Boolean = id?.startsWith("sys_") == true

        /**
         * A missing sortOrder sorts as 0. Siblings ordered -1, null and 1 come out as -1, then the
         * null one, then 1, with ties broken by name.
         */
        private val SIBLING_ORDER: Comparator<CategoryNode> =
            compareBy({ it.sortOrder ?: 0 }, { it.name })
    }
}
