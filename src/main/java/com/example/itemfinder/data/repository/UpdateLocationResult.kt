package com.example.itemfinder.data.repository

/** 位置更新的结果。 */
enum class UpdateLocationResult {
    SUCCESS,
    /** 名称匹配为空（非查询失败） */
    NOT_FOUND,
    FAILED
}
