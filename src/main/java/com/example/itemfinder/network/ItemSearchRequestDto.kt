package com.example.itemfinder.network

/**
 * 物品搜索请求参数
 */
data class ItemSearchRequestDto(
    val keyword: String? = null,      // 关键词
    val category: String? = null,
    val location: String? = null,
    val groupId: String? = null,      // 所属组ID
    val status: Int? = null,          // 状态
    val locationId: String? = null,   // 所属位置ID
    val categoryId: String? = null,   // 所属分类ID
    val page: Int = 1,                // 页码
    val size: Int = 20                // 每页数量
)
