/*
 * Wraps a CategoryDao, passing each suspend call straight through and exposing the DAO's category
 * Flow as a property fetched once at construction. Its only logic of its own is seeding:
 * insertDefaultCategories checks each name against the DAO, then writes only the missing ones in a
 * single batch. Callers must invoke the suspend methods from a coroutine.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.data.dao.CategoryDao
import com.example.itemfinder.data.entity.Category
import kotlinx.coroutines.flow.Flow

/**
 * 类别仓库类，封装类别数据操作
 *
 * 提供类别的增删改查操作，以及默认类别的初始化功能
 * 类别用于对物品进行分类管理
 */
class CategoryRepository(private val categoryDao: CategoryDao) {

    /** 获取所有类别的Flow，用于UI层观察数据变化 */
    val allCategories: Flow<List<Category>> = categoryDao.getAllCategories()

    /**
     * 插入新类别
     * @param category 要添加的类别对象
     * @return 新插入类别的ID
     */
    suspend fun insert(category: Category): Long {
        return categoryDao.insert(category)
    }

    /**
     * 更新类别信息
     * @param category 要更新的类别对象
     */
    suspend fun update(category: Category) {
        categoryDao.update(category)
    }

    /**
     * 删除类别
     * @param category 要删除的类别对象
     */
    suspend fun delete(category: Category) {
        categoryDao.delete(category)
    }

    /**
     * 根据ID获取类别
     * @param id 类别ID
     * @return 类别对象，若不存在则返回null
     */
    suspend fun getCategoryById(id: Long): Category? {
        return categoryDao.getCategoryById(id)
    }

    /**
     * 根据名称获取类别
     * @param name 类别名称
     * @return 类别对象，若不存在则返回null
     */
    suspend fun getCategoryByName(name: String): Category? {
        return categoryDao.getCategoryByName(name)
    }

    /**
     * 检查类别是否存在
     * @param name 类别名称
     * @return 类别已存在返回true，否则返回false
     */
    suspend fun categoryExists(name: String): Boolean {
        return categoryDao.categoryExists(name)
    }

    /**
     * 初始化预置类别（批量插入）
     * 仅插入尚不存在的类别名称，已存在的类别保持不变
     * @param categoryNames 要初始化的类别名称列表
     */
    suspend fun insertDefaultCategories(categoryNames: List<String>) {
        // Existence is checked one name at a time against stored rows, so duplicates within
        // categoryNames are not filtered: ["Books","Books"] with neither stored yields two
        // Category objects for insertAll.
        val categories = categoryNames.mapNotNull { name ->
            if (!categoryDao.categoryExists(name)) {
                Category(name = name)
            } else null
        }
        // Skips the DAO call when the input is empty or every name already exists.
        if (categories.isNotEmpty()) {
            categoryDao.insertAll(categories)
        }
    }
}
