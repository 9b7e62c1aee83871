/*
 * Records one audited write; isCreate is true only when op is exactly "CREATE".
 */
package com.example.itemfinder.network

/** 写操作审计记录 */
data class AgentWrite(
    val op: String,
    val itemId: String,
    val name: String?,
    val location: String?,
    val category: String?
) {
    val isCreate: Boolean get() = op == "CREATE"
}
