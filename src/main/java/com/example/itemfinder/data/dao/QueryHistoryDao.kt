/*
 * Storage contract behind QueryHistoryRepository: observe all or recent queries, insert, delete
 * one, delete all. Nothing in the app builds a QueryHistoryRepository, so no implementation exists
 * (the app keeps no local database).
 */
package com.example.itemfinder.data.dao

import androidx.lifecycle.LiveData
import com.example.itemfinder.data.entity.QueryHistory

interface QueryHistoryDao {
    fun getAllQueries(): LiveData<List<QueryHistory>>
    fun getRecentQueries(): LiveData<List<QueryHistory>>
    suspend fun insert(queryHistory: QueryHistory)
    suspend fun delete(queryHistory: QueryHistory)
    suspend fun deleteAll()
}
