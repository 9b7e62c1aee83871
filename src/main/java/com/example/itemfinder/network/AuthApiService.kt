/*
 * Declares Retrofit suspend endpoints for login, token refresh and validation, profile read and
 * update, logout, heartbeat and SMS sending. Each returns the raw Response around ApiResponse, so
 * callers check the HTTP status and the body code separately.
 */
package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT

interface AuthApiService {

    @POST("users/login")
    suspend fun verifyAuth(@Body request: AuthVerifyRequest): Response<ApiResponse<AuthVerifyResponse>>

    @POST("users/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<ApiResponse<RefreshTokenResponse>>

    @POST("users/validate")
    suspend fun validateToken(@Body request: ValidateTokenRequest): Response<ApiResponse<ValidateTokenResponse>>

    /**
     * An explicit Authorization header makes AuthInterceptor pass this call through without
     * tagging or session checks.
     */
    @GET("users/profile")
    suspend fun getUserInfo(@Header("Authorization") token: String): Response<ApiResponse<UserInfoResponse>>

    @PUT("users/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<ApiResponse<Unit>>

    @POST("users/logout")
    @Headers("X-No-Retry-On-5xx: 1")
    suspend fun logout(@Body request: LogoutRequest): Response<ApiResponse<Unit>>

    @POST("users/heartbeat")
    suspend fun reportHeartbeat(@Body body: HeartbeatRequest): Response<ApiResponse<Unit>>

    /**
     * Posts to the SMS send path, which AuthInterceptor treats as public.
     */
    @POST("users/sms/send")
    suspend fun getAuthToken(@Body request: AuthTokenRequest): Response<ApiResponse<AuthTokenResponse>>
}
