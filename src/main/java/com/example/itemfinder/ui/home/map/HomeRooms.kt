/*
 * Turns location roots into at most six home-screen room cells, and finds which cell a text or
 * path refers to. build adjusts each root's count by deltas keyed by name, picks icons by keyword
 * and tones by position, and folds surplus roots into one others cell. The lookups all match on
 * member names, either by substring or exactly. memberOfPath falls back to memberIn. There is no
 * state, so results depend only on the arguments.
 */
package com.example.itemfinder.ui.home.map

import com.example.itemfinder.network.LocationNode
import com.example.itemfinder.service.LocationTree

/**
 * **房间折叠** —— 把位置树的根节点合成首页的房间格（一对一：每个根位置正好一个房间）。
 */
object HomeRooms {

    /** 「其他」房间键。 */
    const val OTHERS_KEY = "__others__"

    /** 首页最多的格数（含「其他」）。 */
    const val MAX_CELLS = 6

    /** 房间调色盘循环数（position % TONES）。 */
    const val TONES = 6

    /** 「其他」房卡名。 */
    fun othersName(n: Int) = "其他 $n 处"

    /**
     * 房名猜图标关键词表（首命中胜出）—— 名字里带这些字就配对应图标。
     * 喂 [iconFor]；否则落「家」图标。
     */
    private val ICON_KEYWORDS = listOf(
        RoomIcon.DOOR to listOf("玄关", "门厅", "入户", "门口", "鞋柜"),
        RoomIcon.POT to listOf("厨房", "餐厅", "餐桌", "冰箱", "灶"),
        RoomIcon.BED to listOf("卧室", "主卧", "次卧", "卧", "床", "衣帽"),
        RoomIcon.BOOK to listOf("书房", "书桌", "书柜", "书架", "办公", "学习"),
        RoomIcon.PLANT to listOf("阳台", "花园", "露台", "庭院", "院子"),
        RoomIcon.SOFA to listOf("客厅", "起居", "沙发", "厅"),
    )

    /** 按名字猜房卡图标 —— 图标由房名推出，无需存储。 */
    fun iconFor(name: String): RoomIcon = ICON_KEYWORDS.firstOrNull { (_, kws) -> kws.any { name.contains(it) } }?.first ?: RoomIcon.HOME

    /**
     * 位置 → 房卡（一对一）：[LocationTree] 的每个根节点 → 一间房，成员就是它自己的名字。
     * 数量 = 根节点总数 + [deltas] 里按根名记的增减，最小为 0。
     * 根多于 [MAX_CELLS] 时只定显前 [MAX_CELLS]-1 间，其余（根序尾部）折进「其他」一格。
     */
    fun build(nodes: List<LocationNode>, deltas: Map<String, Long> = emptyMap()): List<HomeRoom> {
        // The delta is added before clamping. A count of 3 with a delta of −5 becomes 0.
        val entries = LocationTree(nodes).roots().map { r ->
            r to (r.totalCount + (deltas[r.name] ?: 0L)).coerceAtLeast(0L)
        }
        // 超额时定显前 MAX_CELLS-1 间，留出一格给「其他」
        val shown = if (entries.size > MAX_CELLS) entries.take(MAX_CELLS - 1) else entries
        // Tone follows display order. At most MAX_CELLS cells exist and MAX_CELLS equals TONES, so
        // every cell gets a distinct tone.
        val cells = shown.mapIndexed { i, (r, cnt) ->
            HomeRoom(key = r.id, name = r.name, members = listOf(r.name), count = cnt, icon = iconFor(r.name), tone = i % TONES)
        }.toMutableList()
        // Worked example: 8 roots give 5 shown cells plus an others cell holding the last 3 roots,
        // named othersName(3), with tone 5. Exactly 6 roots are all shown and there is no others
        // cell.
        if (entries.size > MAX_CELLS) {
            // 其余的根合成「其他」一格，数量求和
            val overflow = entries.drop(MAX_CELLS - 1)
            cells += HomeRoom(
                key = OTHERS_KEY,
                name = othersName(overflow.size),
                members = overflow.map { it.first.name },
                count = overflow.sumOf { it.second },
                icon = RoomIcon.MORE,
                tone = cells.size % TONES,
            )
        }
        return cells
    }

    /** 全部房的数量之和。 */
    fun totalCount(rooms: List<HomeRoom>): Long = rooms.sumOf { it.count }

    /** 全部房的成员数之和。 */
    fun placeCount(rooms: List<HomeRoom>): Int = rooms.sumOf { it.members.size }

    /**
     * 哪个房间成员的**名字**出现在 [text] 里？最长成员先胜，同长时在文本中出现更早者胜。
     * 未命中 / 文本为空 → null。
     */
    fun memberIn(text: String?, rooms: List<HomeRoom>): String? {
        if (text.isNullOrBlank()) return null
        // Matching is by substring. If members 卧 and 主卧 both occur in 主卧衣柜, the longer 主卧 wins.
        return rooms.asSequence()
            .flatMap { it.members.asSequence() }
            .filter { it.isNotBlank() && text.contains(it) }
            .sortedWith(compareByDescending<String> { it.length }.thenBy { text.indexOf(it) })
            .firstOrNull()
    }

    /**
     * 成员名出现在 [text] 里的房间下标集合。
     * 文本为空 → 空集。
     */
    fun wakeIndices(text: String?, rooms: List<HomeRoom>): Set<Int> {
        if (text.isNullOrBlank()) return emptySet()
        // A room counts once even if several of its members match. No single winner is picked, so
        // overlapping names can wake several rooms.
        return rooms.indices
            .filter { i -> rooms[i].members.any { it.isNotBlank() && text.contains(it) } }
            .toSet()
    }

    /** 首个含 [member] 的房间下标（未命中或 member 为 null 返 -1）。 */
    fun indexOfMember(member: String?, rooms: List<HomeRoom>): Int {
        if (member == null) return -1
        // This is exact list membership, not substring. The member 卧 does not match a room whose
        // member is 主卧.
        return rooms.indexOfFirst { member in it.members }
    }

    /**
     * 路径所属的成员：路径首段（第一个 '/' 之前，去空白）若是某房成员 → 返回首段；
     * 否则落 [memberIn] 在整条路径里找。路径为空 → null。
     */
    fun memberOfPath(path: String?, rooms: List<HomeRoom>): String? {
        if (path.isNullOrBlank()) return null
        // For 客厅 / 抽屉 the head is 客厅. It must equal a member exactly; otherwise the whole path,
        // head included, is searched by substring.
        val head = path.substringBefore('/').trim()
        if (rooms.any { head in it.members }) return head
        return memberIn(path, rooms)
    }
}
