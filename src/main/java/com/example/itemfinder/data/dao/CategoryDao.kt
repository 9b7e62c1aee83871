/*
 * Storage contract behind CategoryRepository: observe all categories, insert (returning the new
 * id), update, delete, look up by id or name, check a name, and insert a batch. Nothing in the app
 * builds a CategoryRepository, so no implementation exists (the app keeps no local database).
 */
package com.example.itemfinder.data.dao

import com.example.itemfinder.data.entity.Category
import kotlinx.coroutines.flow.Flow

interface CategoryDao {
    fun getAllCategories(): Flow<List<Category>>
    suspend fun insert(category: Category): Long
    suspend fun update(category: Category)
    suspend fun delete(category: Category)
    suspend fun getCategoryById(id: Long): Category?
    suspend fun getCategoryByName(name: String): Category?
    suspend fun categoryExists(name: String): Boolean
    suspend fun insertAll(categories: List<Category>)
}
