/*
 * Chooses how a voice query result is presented, based on the entry path and the query outcome.
 * The chosen case also decides whether reply text is shown.
 */
package com.example.itemfinder.service

/**
 * 语音 QUERY 结果的落地方式。
 */
internal sealed class VoiceQueryLanding {
    /** 展示查询卡片。 */
    object QueryCards : VoiceQueryLanding()
    /** 仅展示回复文本。 */
    object ReplyText : VoiceQueryLanding()
    /** 跳转到列表并定位该条目。 */
    data class JumpToList(val itemId: String) : VoiceQueryLanding()

    /**
     * Only JumpToList suppresses the reply text. Both QueryCards and ReplyText show it.
     */
    val showsReplyText: Boolean get() = this !is JumpToList

    companion object {
        /**
         * 来自列表且有命中条目 → [JumpToList]；非列表入口且有查询结果 → [QueryCards]；
         * 否则 → [ReplyText]。
         */
        fun decide(
            fromList: Boolean,
            queriedItemId: String?,
            hasQueriedItems: Boolean,
        ): VoiceQueryLanding {
            return when {
                // Example: fromList true with a null id falls through to ReplyText even when
                // hasQueriedItems is true, because the cards case requires a non-list entry.
                fromList && queriedItemId != null -> JumpToList(queriedItemId)
                !fromList && hasQueriedItems -> QueryCards
                else -> ReplyText
            }
        }
    }
}
