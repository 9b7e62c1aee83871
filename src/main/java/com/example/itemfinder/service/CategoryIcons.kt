/*
 * Resolves the emoji shown for an item's category by turning the category into a semantic key and
 * looking that key up in a fixed table. emojiForItem drives the chain in order: the tree's icon
 * key for the item's id, then the key of a node with the same name, then the built-in name table.
 * An unknown key or name yields null, not a default icon.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.CategoryNode

/**
 * 分类图标映射表:把语义键解析成 emoji 字符。
 */
object CategoryIcons {

    /** 语义键 -> emoji。 */
    private val EMOJI: Map<String, String> = mapOf(
        "apparel" to "👗",
        "clothes" to "👕",
        "shoes" to "👟",
        "bags" to "👜",
        "culture" to "🎨",
        "books" to "📚",
        "toys" to "🧸",
        "stationery" to "✏️",
        "digital" to "📱",
        "electronics" to "💻",
        "home" to "🏠",
        "daily" to "🧴",
        "tools" to "🔧",
        "health" to "🩺",
        "medicine" to "💊",
        "medical" to "🩹",
        "food" to "🍱",
        "food_drink" to "🍱",
        "liquor" to "🍷",
        "tea" to "🍵",
        "coffee" to "☕",
        "other" to "📦",
    )

    /** 系统中文名 -> 语义键(按名兜底)。 */
    private val NAME_TO_KEY: Map<String, String> = mapOf(
        "服饰鞋包" to "apparel",
        "衣物" to "clothes",
        "鞋类" to "shoes",
        "包" to "bags",
        "文娱学习" to "culture",
        "书籍" to "books",
        "玩具" to "toys",
        "文具" to "stationery",
        "数码电器" to "digital",
        "电子设备" to "electronics",
        "居家日用" to "home",
        "日用品" to "daily",
        "工具" to "tools",
        "医药健康" to "health",
        "药品" to "medicine",
        "医疗用品" to "medical",
        "食品饮料" to "food",
        "食品" to "food",
        "酒类" to "liquor",
        "茶叶" to "tea",
        "咖啡" to "coffee",
        "其他" to "other",
    )

    /** 语义键 -> emoji;null/空/未知返回 null。 */
    fun emojiOf(key: String?): String? = key?.let { EMOJI[it] }

    /** 系统中文名 -> 语义键(去除首尾空白后查表)。 */
    fun keyForName(name: String?): String? = name?.trim()?.let { NAME_TO_KEY[it] }

    /**
     * 解析物品图标:优先按 id 取语义键,取不到再按同名节点取键,
     * 仍取不到则按名查键;最终解析不到返回 null。
     */
    fun emojiForItem(
        tree: CategoryTree,
        categoryId: String?,
        categoryName: String?,
    ): String? {
        // Each step runs only when the previous one gives null. For example, an unknown categoryId
        // with name "书籍" whose tree node and parent have no icon reaches keyForName and gives
        // "books".
        val key = tree.iconKeyFor(categoryId)
            ?: tree.findByName(categoryName)?.let { tree.iconKeyFor(it.id) }
            ?: keyForName(categoryName)
        // If the tree supplies a key that is missing from the emoji table, the result is null
        // here, even when the name table would have matched.
        return emojiOf(key)
    }
}
