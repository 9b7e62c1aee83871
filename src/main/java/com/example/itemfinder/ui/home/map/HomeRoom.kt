package com.example.itemfinder.ui.home.map

/**
 * 首页的一个房间格。
 *
 * 纯数据。[key] 对普通房 = 根位置的 id，对「其他」格 = [HomeRooms.OTHERS_KEY]；[members] 是归入该格的位置名。
 */
data class HomeRoom(
    val key: String,
    val name: String,
    val members: List<String>,
    val count: Long,
    val icon: RoomIcon,
    val tone: Int,
)
