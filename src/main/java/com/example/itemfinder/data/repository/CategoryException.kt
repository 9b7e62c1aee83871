package com.example.itemfinder.data.repository

/**
 * 类别相关异常
 */
class CategoryException(message: String) : Exception(message)
