/*
 * Exports every item in the repository to a user-chosen document as pretty-printed JSON, and
 * imports such a document by merging its items into the repository. Both operations run on the IO
 * dispatcher. Each calls refreshItems first and only logs it if that fails. Each then takes one
 * snapshot of the items flow. Import skips any item whose key matches an existing item or one
 * already inserted from the same file. Both return false instead of throwing.
 */
package com.example.itemfinder.service

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.data.repository.ItemRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 数据导出/导入管理器
 *
 * 功能：
 * - 导出：将所有物品数据序列化为JSON
 * - 导入：从JSON文件读取并合并到数据库（按 name+location 去重，避免重复导入累积）
 */
class BackupManager(
    private val context: Context,
    private val itemRepository: ItemRepository
) {

    private val TAG = "BackupManager"
    /**
     * Pretty printing indents the exported file; the same instance parses it back on import.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /** 备份数据：物品列表、版本号与时间戳 */
    data class BackupData(
        val items: List<Item>,
        val version: Int = 2,
        val timestamp: Long = System.currentTimeMillis()
    )

    /**
     * 导出所有数据到指定URI
     */
    suspend fun exportData(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            // 先强制刷新，确保导出的是最新数据
            try {
                itemRepository.refreshItems()
            } catch (e: Exception) {
                Log.w(TAG, "导出前刷新失败，将导出当前缓存数据: ${e.message}")
            }

            // first() waits for one emission and then stops collecting, so the export is a single
            // snapshot.
            val items = itemRepository.getAllItems().first()
            val backupData = BackupData(
                items = items
            )

            val json = gson.toJson(backupData)

            // Mode "w" opens for writing; use closes the descriptor and stream even if the write
            // throws, and that exception is caught below as a false result.
            context.contentResolver.openFileDescriptor(uri, "w")?.use { pfd ->
                FileOutputStream(pfd.fileDescriptor).use { fos ->
                    fos.write(json.toByteArray(Charsets.UTF_8))
                }
            }

            Log.d(TAG, "数据导出成功，共 ${items.size} 条")
            true
        } catch (e: Exception) {
            Log.e(TAG, "数据导出失败: ${e.message}")
            false
        }
    }

    /**
     * 从指定URI导入数据（合并模式，按 name+location 去重）
     */
    suspend fun importData(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            val json = context.contentResolver.openInputStream(uri)?.use { stream ->
                BufferedReader(InputStreamReader(stream)).use { it.readText() }
            } ?: return@withContext false

            val type = object : TypeToken<BackupData>() {}.type
            // Malformed JSON throws here and ends the import with false before anything is
            // inserted.
            val backupData = gson.fromJson<Any>(json, type) as BackupData

            // 先刷新确保 Flow 缓存最新
            try {
                itemRepository.refreshItems()
            } catch (e: Exception) {
                Log.w(TAG, "导入前刷新失败，去重可能不完整: ${e.message}")
            }

            // 构建现有物品的去重集合
            val existingKeys = itemRepository.getAllItems().first()
                .map { dedupKey(it.name, it.location) }
                .toHashSet()

            var inserted = 0
            var skipped = 0
            var failed = 0

            for (item in backupData.items) {
                // For example, name " Keys" at location "Desk " and name "keys" at "desk" both
                // give "keys desk", so the second is skipped.
                val key = dedupKey(item.name, item.location)
                if (existingKeys.contains(key)) {
                    skipped++
                    continue
                }
                // 插入前清除两个字段
                val newId = itemRepository.insert(item.copy(ownerId = null, syncedAt = null))
                // An empty id counts as a failure and its key is not recorded, so a later copy of
                // the same item in the file is tried again.
                if (newId.isNotEmpty()) {
                    existingKeys.add(key)
                    inserted++
                } else {
                    failed++
                }
            }

            Log.d(TAG, "数据导入完成：新增 $inserted 条，跳过重复 $skipped 条，失败 $failed 条")
            // Skipped duplicates do not count against success, so a file made only of duplicates
            // still returns true.
            failed == 0
        } catch (e: Exception) {
            Log.e(TAG, "数据导入失败: ${e.message}")
            false
        }
    }

    /**
     * 去重键：name + 空格 + location，统一小写 trim
     */
    private fun dedupKey(name: String, location: String): String {
        return buildString {
            append(name.trim().lowercase())
            append(' ')
            append(location.trim().lowercase())
        }
    }
}
