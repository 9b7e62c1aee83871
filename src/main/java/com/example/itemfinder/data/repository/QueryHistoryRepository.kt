/*
 * Builds QueryHistory rows and passes every read and write straight to the injected DAO, with no
 * caching or checks of its own. Reads come back as the DAO's LiveData. Writes are suspend calls
 * that must run inside a coroutine.
 */
package com.example.itemfinder.data.repository

import androidx.lifecycle.LiveData
import com.example.itemfinder.data.dao.QueryHistoryDao
import com.example.itemfinder.data.entity.QueryHistory

class QueryHistoryRepository(private val queryHistoryDao: QueryHistoryDao) {

    // 获取所有查询记录 (LiveData 方式)
    fun getAllQueries(): LiveData<List<QueryHistory>> {
        return queryHistoryDao.getAllQueries()
    }

    // 记录查询
    suspend fun recordQuery(query: String, queryType: String = "OTHER", queryUser: String = "当前用户") {
        // recordQuery and insertQuery build identical rows with the same defaults; other
        // QueryHistory fields take their constructor defaults.
        val queryHistory = QueryHistory(
            query = query,
            queryType = queryType,
            queryUser = queryUser
        )
        queryHistoryDao.insert(queryHistory)
    }

    // 删除查询记录
    suspend fun delete(queryHistory: QueryHistory) {
        queryHistoryDao.delete(queryHistory)
    }

    // 获取最近查询记录 (LiveData)
    fun getRecentQueries(): LiveData<List<QueryHistory>> =
        queryHistoryDao.getRecentQueries()

    // 插入新的查询记录
    suspend fun insertQuery(query: String, queryType: String = "OTHER", queryUser: String = "当前用户") {
        val queryHistory = QueryHistory(
            query = query,
            queryType = queryType,
            queryUser = queryUser
        )
        queryHistoryDao.insert(queryHistory)
    }

    // 清除所有查询记录
    suspend fun clearAllQueries() {
        queryHistoryDao.deleteAll()
    }
}
