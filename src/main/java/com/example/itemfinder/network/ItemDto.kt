package com.example.itemfinder.network

/**
 * 物品DTO
 */
data class ItemDto(
    val id: String,
    val userId: String?,        // 所属用户ID
    val groupId: String?,       // 所属组ID
    val name: String,
    val description: String?,
    val category: String?,
    val categoryId: String?,    // 所属分类ID
    val location: String?,
    val locationId: String?,    // 所属位置ID
    val locationDetail: String?,
    val imageUrl: String?,
    val tags: String?,          // 标签
    val value: Double?,
    val brand: String?,
    val model: String?,
    val serialNumber: String?,
    val purchaseDate: String?,
    val warranty: String?,
    val expiryDate: String?,
    val quantity: Int?,
    val unit: String?,
    // 状态
    val status: Int?,
    val borrowedTo: String?,    // 借出给谁
    val borrowedAt: String?,    // 借出时间
    val remark: String?,        // 备注
    // 审计字段
    val createTime: String?,
    val updateTime: String?,
    val createBy: String?,
    val updateBy: String?
)
