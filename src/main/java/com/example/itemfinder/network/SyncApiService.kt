package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 同步API服务接口
 * 提供数据同步相关的API调用
 */
interface SyncApiService {
    
    /**
     * 上传客户端数据到服务器
     */
    @POST("sync/upload")
    suspend fun upload(@Body request: SyncUploadRequest): Response<ApiResponse<Void>>
    
    /**
     * 从服务器下载数据
     */
    @GET("sync/download")
    suspend fun download(): Response<ApiResponse<SyncDownloadResponse>>
    
    /**
     * 检查版本是否需要同步
     */
    @POST("sync/version/check")
    suspend fun checkVersion(@Body request: SyncVersionCheckRequest): Response<ApiResponse<SyncVersionCheckResponse>>
    
    /**
     * 双向同步
     */
    @POST("sync/sync")
    suspend fun sync(@Body request: SyncRequest): Response<ApiResponse<SyncResponse>>
}
