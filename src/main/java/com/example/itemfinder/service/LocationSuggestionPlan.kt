/*
 * Checks location suggestions (merge, move, rename) for their required fields and turns them into
 * spoken sentences, using paths from the suggestion or from the LocationTree. It also validates
 * each suggestion against the current tree and against the ids already merged away earlier in the
 * same round. failureText and summary then build the spoken report.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.LocationSuggestion

/**
 * 位置建议的**可播报化 + 可校验**处理（纯函数，无 Android）。
 *
 *  - [describe]：把建议译成人话（"把「X」移到「Y」下"）；
 *  - [skipReason]：拿当前树校验目标是否还存在（跳过已被前一条合并掉的位置），**再执行**。
 */
object LocationSuggestionPlan {

    /**
     * Compared verbatim with LocationSuggestion.action; any other value is neither labelled, nor
     * well-formed, nor executed.
     */
    const val RENAME = "rename"
    const val MERGE = "merge"
    const val MOVE = "move"

    /** 建议动作的中文标签 */
    fun actionLabel(s: LocationSuggestion): String? = when (s.action) {
        MERGE -> "合并"
        MOVE -> "移动"
        RENAME -> "改名"
        else -> null
    }

    /** 建议字段是否完整可执行（缺字段的不播、不执行）。 */
    fun isWellFormed(s: LocationSuggestion): Boolean = when (s.action) {
        // A merge or move onto its own source is rejected.
        MERGE, MOVE -> s.sourceId.isNotBlank() && !s.targetId.isNullOrBlank() && s.targetId != s.sourceId
        RENAME -> s.sourceId.isNotBlank() && !s.newName.isNullOrBlank()
        else -> false
    }

    /** 可播报/可执行的建议子集（顺序保持）。 */
    fun displayable(suggestions: List<LocationSuggestion>): List<LocationSuggestion> =
        suggestions.filter { isWellFormed(it) }

    /**
     * 译成说话行。路径缺省时依次退回树中路径、id。
     * 例：法务部 合并到 总务部/法务部 → 「把「法务部」合并到「总务部/法务部」」
     */
    fun describe(s: LocationSuggestion, tree: LocationTree): String {
        val source = s.sourcePath.orBlank { tree.pathOf(s.sourceId) }.orBlank { s.sourceId }
        // For a rename the target id is usually absent, so target ends as an empty string and is
        // not used in the sentence.
        val target = s.targetPath.orBlank { s.targetId?.let { tree.pathOf(it) } }.orBlank { s.targetId }
        return when (s.action) {
            MERGE -> "把「$source」合并到「$target」"
            MOVE -> "把「$source」移到「$target」下"
            RENAME -> "把「$source」改名为「${s.newName.orEmpty().trim()}」"
            else -> source
        }
    }

    /**
     * 执行前校验：返回可读的跳过原因（不执行），null 表示可执行。
     *
     * @param mergedAway 本轮前面已被合并掉的位置 id——指向它们的建议校验已作废，跳过
     */
    fun skipReason(s: LocationSuggestion, tree: LocationTree, mergedAway: Set<String>): String? {
        if (!isWellFormed(s)) return "建议内容不完整"
        // Runs after the well-formed check, so for merge and move the target id used below is
        // non-blank; a null rename target never matches.
        if (s.sourceId in mergedAway || s.targetId in mergedAway) {
            return "相关位置已在前一条合并掉"
        }
        tree.node(s.sourceId) ?: return "位置已不存在"
        // A rename has no target, so only the source node has to exist.
        if (s.action != RENAME) {
            tree.node(s.targetId) ?: return "目标位置已不存在"
        }
        return null
    }

    /** 单条失败的可读说明（播出去让用户知道哪条没执行）。 */
    fun failureText(s: LocationSuggestion, tree: LocationTree, reason: String): String =
        "${describe(s, tree)}：$reason"

    /** 整轮收尾总结。 */
    fun summary(applied: Int, failures: List<String>): String = when {
        // Only the first failure is quoted: 2 applied and 3 failures give 已应用 2 条，3 条未成功 followed
        // by the first reason.
        failures.isEmpty() -> "已应用 ${applied} 条建议"
        applied == 0 -> "建议没有应用成功：${failures.first()}"
        else -> "已应用 ${applied} 条，${failures.size} 条未成功：${failures.first()}"
    }

    // -- helpers：null 或空白时取 fallback（仍为 null 则为空串）--

    private inline fun String?.orBlank(fallback: () -> String?): String =
        if (this.isNullOrBlank()) fallback().orEmpty() else this
}
