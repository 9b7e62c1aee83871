package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 版本更新 API 服务
 */
interface VersionApiService {

    /**
     * 版本检查
     */
    @POST("version/check")
    suspend fun checkVersion(@Body request: VersionCheckRequest): Response<ApiResponse<VersionCheckResponse>>
}
