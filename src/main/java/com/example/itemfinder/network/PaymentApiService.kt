/*
 * Declares suspend Retrofit calls for payment orders: create one, poll its status or fetch it,
 * list the history, then cancel or refund it by order id. Every call returns the raw Response, so
 * callers can check the HTTP status before reading the ApiResponse wrapper.
 */
package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PaymentApiService {

    @POST("payment/create")
    suspend fun createPayment(@Body request: CreatePaymentRequest): Response<ApiResponse<PaymentOrder>>

    @GET("payment/status/{orderId}")
    suspend fun getStatus(@Path("orderId") orderId: String): Response<ApiResponse<String>>

    @GET("payment/order/{orderId}")
    suspend fun getOrder(@Path("orderId") orderId: String): Response<ApiResponse<PaymentOrder>>

    @GET("payment/history")
    suspend fun getHistory(): Response<ApiResponse<List<PaymentOrder>>>

    @POST("payment/cancel/{orderId}")
    suspend fun cancel(@Path("orderId") orderId: String): Response<ApiResponse<String>>

    /**
     * Retrofit leaves the reason query parameter out of the URL when it is null.
     */
    @POST("payment/refund/{orderId}")
    suspend fun refund(@Path("orderId") orderId: String, @Query("reason") reason: String?): Response<ApiResponse<String>>
}
