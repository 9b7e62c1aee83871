/*
 * One page of records, with the total count, page size, current page and page count.
 */
package com.example.itemfinder.network

data class PagedResult<T>(
    val records: List<T>,
    val total: Long,
    val size: Long,
    val current: Long,
    val pages: Long
)
