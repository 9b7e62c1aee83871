package com.example.itemfinder.data.repository

/** 位置更新的结果。 */
enum class UpdateLocationResult { SUCCESS, NOT_FOUND, FAILED }
