/*
 * Groups items into shelves by the first "/"-separated segment of their location, and splits one
 * shelf into sections by the second segment. build gives the ordered shelf cells, each with a
 * count, icon, color tone and a preview of names. detail takes that same shelf list plus the items
 * and returns the sections of one shelf. Both use segments and keyOf, so a shelf cell and its
 * detail page always agree on which items belong to it. No state is kept between calls.
 */
package com.example.itemfinder.ui.shelf

import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.service.PendingLocation
import com.example.itemfinder.ui.home.map.HomeRooms
import com.example.itemfinder.ui.home.map.RoomIcon

/**
 * 把物品列表按"所在第一段位置"折叠成架子，以及把单个架子再按"所在第二段位置"
 * 折叠成该架子内部的分区。纯函数、无 UI / Android 依赖。
 *
 * **位置路径规则**：物品的位置用 "/" 分隔，`split[0]` 是架子，`split[1]`
 * 是架子内的分区。落到该架子但**没有第二段**的物品算"就放在这个架子上"（无分区）。
 *
 * **架子排序**：[build] 传入的 rootOrder 里的架子按其顺序优先，未在其中的架子按
 * 物品数量降序追在后面，同数量按名字字典序。
 */
object ShelfGrouping {

    /** 未归架的物品聚到这个 key，对应网格末尾那一格。 */
    const val UNPLACED_KEY = "__unplaced__"

    /** 架子格预览行最多列几个物品名。 */
    const val PREVIEW_LIMIT = 3

    /** 把 [location] 按 "/" 切成段，去掉前后空白、丢弃空段；pending 位置返空。 */
    fun segments(location: String?): List<String> {
        // Pending locations give no segments, so keyOf puts those items under UNPLACED_KEY; only
        // non-pending locations are split.
        if (PendingLocation.isPending(location)) return emptyList()
        // Trimming and dropping empty parts means " Kitchen // Drawer " becomes [Kitchen, Drawer].
        return location!!.split('/').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** 物品所在的架子 key：split[0]，空或 pending 返 [UNPLACED_KEY]。 */
    fun keyOf(item: Item): String = segments(item.location).firstOrNull() ?: UNPLACED_KEY

    /**
     * 把 [items] 折成架子格。展示顺序：[rootOrder] 里的架子优先 → 其余架子按数量降序
     * → 名字字典序；未归架的那一格恒在末尾。
     *
     * **tone**：在 [rootOrder] 里的架子取其首次出现的下标，不在其中的架子从
     * `rootOrder.size` 起按展示顺序续编，最后对 6 取模。未归架的 tone 为 -1。
     */
    fun build(items: List<Item>, rootOrder: List<String>): List<Shelf> {
        // The items are bucketed by shelf key in a single pass; the sort below decides the final
        // order.
        val groups = LinkedHashMap<String, MutableList<Item>>()
        for (item in items) {
            groups.getOrPut(keyOf(item)) { mutableListOf() }.add(item)
        }
        // 每个 key 在 rootOrder 中首次出现的下标
        val rootIndex = HashMap<String, Int>()
        // putIfAbsent keeps the first index, so a key listed twice in rootOrder keeps its earlier
        // position and tone.
        rootOrder.forEachIndexed { i, k -> rootIndex.putIfAbsent(k, i) }
        // The unplaced bucket stays out of the sort so that it can be appended as the last cell.
        val normalKeys = groups.keys.filter { it != UNPLACED_KEY }
        val sortedNormal = normalKeys.sortedWith(
            compareBy<String> { rootIndex[it] ?: Int.MAX_VALUE }
                .thenByDescending { groups.getValue(it).size }
                .thenBy { it },   // 第三档字母序兜底，保证顺序稳定
        )
        // 不在 rootOrder 里的架子从 rootOrder.size 起续编 tone
        var nextTone = rootOrder.size
        // Keys in rootOrder sort before all the others, so nextTone numbers only the rest, in
        // display order. Example: rootOrder [A, B], items in A, C (5) and D (2) give tones A=0,
        // C=2, D=3. B has no items, but it still uses index 1.
        val shelves = sortedNormal.map { key ->
            val list = groups.getValue(key)
            Shelf(
                key = key,
                name = key,
                count = list.size,
                icon = HomeRooms.iconFor(key),
                tone = (rootIndex[key] ?: nextTone++) % HomeRooms.TONES,
                preview = preview(list),
            )
        }.toMutableList()
        // The unplaced cell has tone -1 and an empty name; ShelfStyle renders both specially.
        groups[UNPLACED_KEY]?.let { list ->
            shelves.add(
                Shelf(
                    key = UNPLACED_KEY,
                    name = "",
                    count = list.size,
                    icon = RoomIcon.MORE,
                    tone = -1,
                    preview = preview(list),
                ),
            )
        }
        return shelves
    }

    /**
     * 取内部第二段分区的物品分组。[key] 匹配 [shelves] 里 key 的项才返，否则返 null；
     * 未归架也走这套（过滤交给 [keyOf] ⇄ [UNPLACED_KEY]）。分区按 segments[1] 字典序，
     * 区内按改动新→旧；无第二段（直接放在架子上）的物品归入名=null 的分区，排最前。
     */
    fun detail(
        items: List<Item>,
        shelves: List<Shelf>,
        key: String?,
    ): ShelfDetail? {
        // Returns null when the key is not present in shelves.
        val shelf = shelves.firstOrNull { it.key == key } ?: return null
        val inShelf = items.filter { keyOf(it) == shelf.key }
        // 分区名 = segments[1]；第二段没有 → null (归到该架子根)；null 段排最前
        val sections = inShelf
            .groupBy { segments(it.location).getOrNull(1) }
            .toSortedMap(nullsFirst(naturalOrder()))
            .map { (name, list) ->
                ShelfSection(name = name, items = list.sortedByDescending { it.updateTime })
            }
        // The count is recounted from the items passed here, so it follows this list rather than
        // the list used in build.
        return ShelfDetail(shelf = shelf.copy(count = inShelf.size), sections = sections)
    }

    /** 真架子数（不算未归架那一格）。 */
    fun placeCount(shelves: List<Shelf>): Int = shelves.count { !it.isUnplaced }

    /** 取最近改动的 [PREVIEW_LIMIT] 个不同物品名做架子格预览。 */
    private fun preview(list: List<Item>): List<String> = list
        .sortedByDescending { it.updateTime }
        .map { it.name.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .take(PREVIEW_LIMIT)
}
