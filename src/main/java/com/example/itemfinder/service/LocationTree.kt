package com.example.itemfinder.service

import com.example.itemfinder.network.LocationNode

/**
 * 위치 노드 목록을 id 인덱스로 묶어 경로 조립, 부분트리 순회, 자주 쓰는 항목 선정, 플랫화, 검색을 수행하는 순수 헬퍼.
 * 최상위 및 형제 순서는 sortOrder(없으면 0) 다음 name 오름차순을 따른다.
 * 순환과 중복 형제 이름을 견딘다. 반환 내부 목록은 수정하지 않는다.
 */
class LocationTree(nodes: List<LocationNode>) {

  /**
   * When several nodes share an id, the map keeps the last one, and every lookup below sees only
   * that node.
   */
  private val byId: Map<String, LocationNode> = nodes.associateBy { it.id }

  /**
   * A missing sortOrder counts as 0. For example, a node with sortOrder 1 named "A" sorts after a
   * node with no sortOrder named "Z".
   */
  private val siblingOrder = compareBy<LocationNode> { it.sortOrder ?: 0 }.thenBy { it.name }

  private val childrenOf: Map<String?, List<LocationNode>> =
    nodes.groupBy { w ->
      // 없는 부모나 자기 참조 부모는 최상위로 정규화한다.
      val pid = w.parentId
      // This only decides which list a node appears in. The node's own parentId stays as it is,
      // and pathOf and ancestorIds follow that raw value.
      if (pid == null || pid !in byId || pid == w.id) null else pid
    }.mapValues { (_, v) -> v.sortedWith(siblingOrder) }

  val isEmpty get() = byId.isEmpty()

  val size get() = byId.size

  fun node(id: String?) = id?.let { byId[it] }

  fun roots(): List<LocationNode> = childrenOf[null] ?: emptyList()

  fun children(id: String): List<LocationNode> = childrenOf[id] ?: emptyList()

  /** 노드에 비어 있지 않은 경로가 있으면 그것을 쓰고, 없으면 byId에서 산출하며 순환을 방어한다. 알 수 없는 id에는 빈 문자열 반환. */
  fun pathOf(id: String): String {
    val node = byId[id] ?: return ""
    // A stored non-blank path wins, even over what the parent chain would give.
    node.path?.takeIf { it.isNotBlank() }?.let { return it }
    val segs = ArrayDeque<String>()
    var cur: LocationNode? = node
    val seen = HashSet<String>()
    // The walk stops at the first id it has already seen. For example, if A's parent is B and B's
    // parent is A, then pathOf(A) returns "B/A".
    while (cur != null && seen.add(cur.id)) {
      segs.addFirst(cur.name)
      cur = cur.parentId?.let { byId[it] }
    }
    return segs.joinToString("/")
  }

  /** id 아래 부분트리의 모든 id. 자신 포함. 알 수 없는 id는 빈 집합. */
  fun subtreeIds(id: String): Set<String> {
    if (id !in byId) return emptySet()
    val out = LinkedHashSet<String>()
    val stack = ArrayDeque<String>()
    stack.addLast(id)
    while (stack.isNotEmpty()) {
      val cur = stack.removeLast()
      // The out.add guard makes sure each id is expanded only once. The result keeps depth-first
      // visit order, starting with id itself.
      if (out.add(cur)) children(cur).forEach { stack.addLast(it.id) }
    }
    return out
  }

  /** totalCount가 0보다 큰 항목을 많은 순, 같으면 경로 순으로 최대 limit개. */
  fun frequent(limit: Int): List<LocationNode> =
    byId.values
      .filter { it.totalCount > 0L }
      .sortedWith(compareByDescending<LocationNode> { it.totalCount }.thenBy { pathOf(it.id) })
      .take(limit)

  /** flatten 결과의 한 줄. */
  data class Row(
    val node: LocationNode,
    val indent: Int,
    val hasChildren: Boolean,
    val expanded: Boolean,
  )

  /**
   * 접힘 반영 플랫 보기: 깊이 우선, sortOrder/name 형제 순서. excluded 부분트리는 건너뛰고 순환은 방어한다.
   * expanded가 null이면 모든 노드를 펼친다.
   */
  fun flatten(expanded: Set<String>? = null, excluded: Set<String> = emptySet()): List<Row> {
    val out = ArrayList<Row>()
    val seen = HashSet<String>()
    fun walk(node: LocationNode, indent: Int) {
      // An excluded node hides its whole subtree. A node reached a second time is dropped.
      if (node.id in excluded || !seen.add(node.id)) return
      // hasChildren counts only children that are not excluded, so an excluded-only parent shows
      // no expander.
      val kids = children(node.id).filter { it.id !in excluded }
      // An empty expanded set yields only the root rows.
      val isOpen = expanded == null || node.id in expanded
      // A row is marked expanded only when it is open and actually has visible children.
      out.add(Row(node, indent, kids.isNotEmpty(), isOpen && kids.isNotEmpty()))
      if (isOpen) kids.forEach { walk(it, indent + 1) }
    }
    roots().forEach { walk(it, 0) }
    return out
  }

  /**
   * 이름 또는 경로의 부분일치(대소문자 무시). 이름 일치가 경로 일치보다 순위가 높고, 같은 순위는 경로 순. excluded는 걸러낸다.
   * 트림된 입력이 비면 빈 결과.
   */
  fun search(query: String, excluded: Set<String> = emptySet()): List<LocationNode> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    return byId.values
      .filter { it.id !in excluded }
      .mapNotNull { n ->
        val nameHit = n.name.contains(q, ignoreCase = true)
        // pathOf runs for every node, so each search walks parent chains across the whole map.
        val pathHit = pathOf(n.id).contains(q, ignoreCase = true)
        when {
          // Rank 0 for name hits sorts before rank 1 for path-only hits.
          nameHit -> n to 0
          pathHit -> n to 1
          else -> null
        }
      }
      .sortedWith(compareBy<Pair<LocationNode, Int>> { it.second }.thenBy { pathOf(it.first.id) })
      .map { it.first }
  }

  /** 조상 id: 해당 id의 부모 → 루트까지. 해당 id 자체 및 알 수 없는 id는 포함하지 않는다. */
  fun ancestorIds(id: String): Set<String> {
    val out = LinkedHashSet<String>()
    var cur = byId[id]?.parentId?.let { byId[it] }
    while (cur != null && out.add(cur.id)) cur = cur.parentId?.let { byId[it] }
    return out
  }

  /** 트림한 경로와 정확히 일치하는 이름 경로의 항목. 대소문자 구분. */
  fun findByPath(path: String?): LocationNode? {
    // A null path becomes empty and returns null.
    val p = path?.trim().orEmpty()
    if (p.isEmpty()) return null
    // When siblings share a name, their paths are equal, and the first node in map iteration order
    // is returned.
    return byId.values.firstOrNull { pathOf(it.id) == p }
  }
}
