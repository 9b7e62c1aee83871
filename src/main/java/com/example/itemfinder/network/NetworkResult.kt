/*
 * Outcome of a request: either the returned data or a NetworkError.
 */
package com.example.itemfinder.network

/**
 * 网络请求结果
 */
sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()
    data class Error(val error: NetworkError) : NetworkResult<Nothing>()

}
