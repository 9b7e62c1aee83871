/*
 * Declares the Retrofit endpoints that read and change the server's tree of locations. Each method
 * is a suspend call that must run in a coroutine. Each returns the raw Response, so callers check
 * the HTTP status before they unwrap the ApiResponse envelope around the payload.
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

interface LocationApiService {
    /**
     * When groupId is null, Retrofit leaves the query parameter out, so the request goes
     * unfiltered.
     */
    @GET("locations")
    suspend fun getLocations(
        @Query("groupId") groupId: String? = null
    ): Response<ApiResponse<List<LocationNode>>>

    @POST("locations/suggest")
    suspend fun suggestLocations(
        @Body request: LocationSuggestRequest
    ): Response<ApiResponse<LocationSuggestResponse>>

    @POST("locations/{locationId}/merge")
    suspend fun mergeLocation(
        @Path("locationId") locationId: String,
        @Body request: LocationMergeRequest
    ): Response<ApiResponse<LocationNode>>

    @POST("locations")
    suspend fun createLocation(
        @Body request: LocationCreateRequest
    ): Response<ApiResponse<LocationNode>>

    @PUT("locations/{locationId}")
    suspend fun updateLocation(
        @Path("locationId") locationId: String,
        @Body request: LocationUpdateRequest
    ): Response<ApiResponse<LocationNode>>

    /**
     * The payload type is Void?, so a successful delete carries no data, only the status and
     * envelope.
     */
    @DELETE("locations/{locationId}")
    suspend fun deleteLocation(
        @Path("locationId") locationId: String
    ): Response<ApiResponse<Void?>>
}
