/*
 * Declares the item endpoints as Retrofit suspend calls. Each call returns a Response wrapping an
 * ApiResponse envelope, so callers check both the HTTP status and the envelope. getItem,
 * updateItem and deleteItem can attach a RequestSession to the request as a tag keyed by its type.
 * Code that handles the request can read that tag back, and when it is left null no tag is set.
 */
package com.example.itemfinder.network

import com.example.itemfinder.auth.RequestSession
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

interface ItemApiService {

    @GET("items")
    suspend fun getItems(): Response<ApiResponse<List<ItemDto>>>

    /**
     * itemId fills the path segment and is URL-encoded by Retrofit, because the parameter is not
     * marked as encoded.
     */
    @GET("items/{itemId}")
    suspend fun getItem(
        @Path("itemId") itemId: String,
        @Tag expected: RequestSession? = null
    ): Response<ApiResponse<ItemDto>>

    @GET("items/category/{category}")
    suspend fun getItemsByCategory(@Path("category") category: String): Response<ApiResponse<List<ItemDto>>>

    @GET("items/group/{groupId}")
    suspend fun getGroupItems(@Path("groupId") groupId: String): Response<ApiResponse<List<ItemDto>>>

    @GET("items/{itemId}/location-history")
    suspend fun getLocationHistory(@Path("itemId") itemId: String): Response<ApiResponse<List<LocationHistoryEntry>>>

    @GET("items/search/by-name")
    suspend fun getItemByName(@Query("name") name: String): Response<ApiResponse<ItemDto>>

    /**
     * The search criteria go in a POST body, and the reply is one page of results rather than a
     * full list.
     */
    @POST("items/search")
    suspend fun searchItems(@Body request: ItemSearchRequestDto): Response<ApiResponse<PagedResult<ItemDto>>>

    @POST("items")
    suspend fun createItem(@Body request: ItemCreateRequestDto): Response<ApiResponse<ItemDto>>

    @PUT("items/{itemId}")
    suspend fun updateItem(
        @Path("itemId") itemId: String,
        @Body request: ItemCreateRequestDto,
        @Tag expected: RequestSession? = null
    ): Response<ApiResponse<ItemDto>>

    /**
     * Success carries no body, so callers rely on the status and the envelope.
     */
    @DELETE("items/{itemId}")
    suspend fun deleteItem(
        @Path("itemId") itemId: String,
        @Tag expected: RequestSession? = null
    ): Response<ApiResponse<Void>>
}
