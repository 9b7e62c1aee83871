/*
 * Declares suspend Retrofit calls for schedules. They cover create, read, update and delete by id,
 * listing or searching in pages, creating from a template, switching a schedule on or off, and
 * running it at once. Each call returns the raw Response wrapping an ApiResponse, so callers check
 * the HTTP status first.
 */
package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ScheduleApiService {

    @POST("schedules")
    suspend fun createSchedule(@Body request: ScheduleCreateRequest): Response<ApiResponse<ScheduleResponse>>

    @GET("schedules/{scheduleId}")
    suspend fun getSchedule(@Path("scheduleId") scheduleId: String): Response<ApiResponse<ScheduleResponse>>

    @PUT("schedules/{scheduleId}")
    suspend fun updateSchedule(
        @Path("scheduleId") scheduleId: String,
        @Body request: ScheduleUpdateRequest
    ): Response<ApiResponse<ScheduleResponse>>

    /**
     * A delete carries no payload, so the wrapped data is typed Void? and is expected to be null.
     */
    @DELETE("schedules/{scheduleId}")
    suspend fun deleteSchedule(@Path("scheduleId") scheduleId: String): Response<ApiResponse<Void?>>

    /**
     * Pages count from 0 by default, with 20 items each. Kotlin fills in these defaults at the
     * call site, and the parameters are non-null, so both query values are always sent.
     */
    @GET("schedules")
    suspend fun getSchedules(
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 20
    ): Response<ApiResponse<PagedResult<ScheduleResponse>>>

    @GET("schedules/search")
    suspend fun searchSchedules(
        @Query("keyword") keyword: String,
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 20
    ): Response<ApiResponse<PagedResult<ScheduleResponse>>>

    /**
     * The template id goes in the path, and the body carries the details for the new schedule.
     */
    @POST("schedules/templates/{templateId}")
    suspend fun createFromTemplate(
        @Path("templateId") templateId: String,
        @Body request: ScheduleTemplateRequest
    ): Response<ApiResponse<ScheduleResponse>>

    @POST("schedules/{scheduleId}/enable")
    suspend fun enableSchedule(@Path("scheduleId") scheduleId: String): Response<ApiResponse<ScheduleResponse>>

    @POST("schedules/{scheduleId}/disable")
    suspend fun disableSchedule(@Path("scheduleId") scheduleId: String): Response<ApiResponse<ScheduleResponse>>

    /**
     * Execution results come back as an untyped map, so callers must read its keys by name and
     * cast the values.
     */
    @POST("schedules/{scheduleId}/execute")
    suspend fun executeSchedule(@Path("scheduleId") scheduleId: String): Response<ApiResponse<Map<String, Any>>>
}
