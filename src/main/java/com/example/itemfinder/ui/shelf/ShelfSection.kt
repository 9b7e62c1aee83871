package com.example.itemfinder.ui.shelf

import com.example.itemfinder.data.entity.Item

/**
 * 详情页的一个分区。[name] 为 null 表示该组是"直接就放在这个架子上"（无第二段路径）；
 * 其他分区的名字即 segments[1]。
 */
data class ShelfSection(val name: String?, val items: List<Item>)
