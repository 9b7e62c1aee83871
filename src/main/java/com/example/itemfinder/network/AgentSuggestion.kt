/*
 * An immutable value pairing a label with an IntentResultResponse; equality compares both fields.
 */
package com.example.itemfinder.network

data class AgentSuggestion(val label: String, val intentResult: IntentResultResponse)
