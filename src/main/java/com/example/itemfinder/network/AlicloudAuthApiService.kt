/*
 * Declares two Retrofit POST calls under users/aliyun, one for an auth token and one for login,
 * each returning a Response-wrapped ApiResponse.
 */
package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AlicloudAuthApiService {

    @POST("users/aliyun/auth-token")
    suspend fun getAuthToken(
        @Body request: AlicloudAuthTokenRequest
    ): Response<ApiResponse<AlicloudAuthTokenResponse>>

    @POST("users/aliyun/login")
    suspend fun fusionLogin(
        @Body request: AlicloudLoginRequest
    ): Response<ApiResponse<AlicloudLoginResponse>>
}
