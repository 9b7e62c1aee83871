/*
 * Declares Retrofit suspend calls to the AI and conversation endpoints; every call returns a
 * Response wrapping ApiResponse, so callers check HTTP success before reading the payload.
 */
package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** AI 大脑相关接口（/ai、/conversations） */
interface AiApiService {
    @POST("ai/chat")
    suspend fun chat(@Body request: ChatQuestionDto): Response<ApiResponse<ChatAnswerResponse>>

    @POST("ai/items/chat")
    suspend fun consultItems(@Body request: ChatQuestionDto): Response<ApiResponse<ItemConsultResponse>>

    /**
     * Unlike the other POSTs, the text travels as a URL query parameter rather than a JSON body.
     */
    @POST("ai/intent")
    suspend fun recognizeIntent(@Query("text") text: String): Response<ApiResponse<IntentResultResponse>>

    @POST("ai/intent/offline")
    suspend fun reportOfflineIntent(@Body request: OfflineIntentReportDto): Response<ApiResponse<Boolean>>

    @POST("ai/vision/items")
    suspend fun recognizeItems(@Body request: VisionItemRequest): Response<ApiResponse<VisionItemResponse>>

    /**
     * requestId is substituted into the URL path, while the feedback itself goes in the body.
     */
    @POST("conversations/{requestId}/feedback")
    suspend fun reportFeedback(
        @Path("requestId") requestId: String,
        @Body request: FeedbackReportDto
    ): Response<ApiResponse<Boolean>>

    @GET("ai/usage/today")
    suspend fun getTodayUsage(): Response<ApiResponse<AiUsageTodayResponse>>
}
