package com.example.itemfinder.ui.home

/**
 * The coarse phase of the Home voice-interaction lifecycle that a [HomeStyleRenderer] reflects
 * visually: [IDLE] is nothing listening or processing, [LISTENING] is actively listening,
 * [PROCESSING] is awaiting a response, and [RESULT] is showing the outcome.
 */
enum class HomePhase { IDLE, LISTENING, PROCESSING, RESULT }
