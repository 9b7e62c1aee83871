package com.example.itemfinder.ui.viewmodel

import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.data.entity.Item

/**
 * 一次待确认的删除：连当时的 {@link #session} 一并捕获。
 */
internal data class PendingDelete(val item: Item, val session: RequestSession?)
