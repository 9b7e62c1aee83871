package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 分类管理 API
 */
interface CategoryApiService {

    /**
     * 获取分类树
     * @param groupId 可选的组ID
     */
    @GET("categories")
    suspend fun getCategories(
        @Query("groupId") groupId: String? = null
    ): Response<ApiResponse<List<CategoryNode>>>

    /**
     * 创建分类
     */
    @POST("categories")
    suspend fun createCategory(
        @Body request: CategoryCreateRequest
    ): Response<ApiResponse<CategoryNode>>

    /**
     * 更新分类
     */
    @PUT("categories/{categoryId}")
    suspend fun updateCategory(
        @Path("categoryId") categoryId: String,
        @Body request: CategoryUpdateRequest
    ): Response<ApiResponse<CategoryNode>>

    /**
     * 删除分类
     */
    @DELETE("categories/{categoryId}")
    suspend fun deleteCategory(
        @Path("categoryId") categoryId: String
    ): Response<ApiResponse<Void>>

    /**
     * 合并分类
     */
    @POST("categories/{categoryId}/merge")
    suspend fun mergeCategory(
        @Path("categoryId") categoryId: String,
        @Body request: CategoryMergeRequest
    ): Response<ApiResponse<CategoryNode>>
}
