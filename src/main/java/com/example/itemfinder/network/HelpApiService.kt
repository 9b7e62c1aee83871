/*
 * Retrofit suspend endpoints for asking the help service a question and for paging through past
 * help usage records.
 */
package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface HelpApiService {
    @POST("ai/help")
    suspend fun askHelp(@Body request: HelpRequestDto): Response<ApiResponse<HelpResponseDto>>

    /**
     * When not given, the page defaults to 1 and the size to 20 records.
     */
    @GET("ai/help/history")
    suspend fun getHelpHistory(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): Response<ApiResponse<PagedResult<AiUsageRecordDto>>>
}
