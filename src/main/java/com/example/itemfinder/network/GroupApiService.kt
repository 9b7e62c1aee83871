/*
 * Declares the group endpoints as Retrofit suspend calls: list and read groups, create one, join
 * by invite code, list members, get or revoke the invite code, remove a member, leave and delete.
 * Each call returns a Response wrapping an ApiResponse envelope; pages start at 1.
 */
package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface GroupApiService {

    @GET("groups")
    suspend fun getGroups(
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Response<ApiResponse<PagedResult<GroupResponse>>>

    @GET("groups/{groupId}")
    suspend fun getGroup(@Path("groupId") groupId: String): Response<ApiResponse<GroupResponse>>

    @POST("groups")
    suspend fun createGroup(@Body request: GroupCreateRequest): Response<ApiResponse<GroupResponse>>

    @POST("groups/join")
    suspend fun joinByInviteCode(@Body request: GroupJoinRequest): Response<ApiResponse<GroupResponse>>

    @GET("groups/{groupId}/members")
    suspend fun getMembers(
        @Path("groupId") groupId: String,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Response<ApiResponse<PagedResult<GroupMemberResponse>>>

    /** 组长 / 管理员获取邀请码；没有有效邀请码时由服务端新建 */
    @GET("groups/{groupId}/invite-code")
    suspend fun getInviteCode(@Path("groupId") groupId: String): Response<ApiResponse<GroupInviteCodeResponse>>

    @DELETE("groups/{groupId}/invite-code")
    suspend fun revokeInviteCode(@Path("groupId") groupId: String): Response<ApiResponse<Void>>

    @DELETE("groups/{groupId}/members/{userId}")
    suspend fun removeMember(
        @Path("groupId") groupId: String,
        @Path("userId") userId: String
    ): Response<ApiResponse<Void>>

    @POST("groups/{groupId}/leave")
    suspend fun leaveGroup(@Path("groupId") groupId: String): Response<ApiResponse<Void>>

    @DELETE("groups/{groupId}")
    suspend fun deleteGroup(@Path("groupId") groupId: String): Response<ApiResponse<Void>>
}
