/*
 * Declares a Retrofit multipart POST to files/upload taking one file part, with an optional
 * RequestSession attached as a request tag; returning Response keeps non-2xx replies as values.
 */
package com.example.itemfinder.network

import com.example.itemfinder.auth.RequestSession
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Tag

interface FileApiService {
    /**
     * 上传文件（multipart/form-data），响应 data 为字符串键值对。
     */
    @Multipart
    @POST("files/upload")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part,
        @Tag expected: RequestSession? = null,
    ): Response<ApiResponse<Map<String, String>>>
}
