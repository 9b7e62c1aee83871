/*
 * Turns the counts from one undo (total, failed, stale, partial and merged records, plus item
 * names) into a list of Emit values for the chat. The caller then passes that list to
 * discardFallback to get the reply text that goes with a revoked card. Only the clean and
 * on-screen partial outcomes include CardRevoked.
 */
package com.example.itemfinder.service

/**
 * What an undo says about itself, and whether the card is spent.
 */
object RecordUndoOutcome {

    /** What to show for an undo, as data rather than as calls on a scope. */
    sealed class Emit {
        data class Reply(val text: String) : Emit()
        data class Notice(val text: String) : Emit()
        data class Error(val text: String) : Emit()

        /** Marks the card this undo belongs to. */
        object CardRevoked : Emit()
    }

    /**
     * What an undo should put in the chat.
     *
     * Failures win over stale records, stale records over partial reverts;
     * when the undo is not on screen everything is reported as a notice.
     */
    fun emissions(
        total: Int,
        failed: Int,
        onScreen: Boolean = true,
        names: List<String> = emptyList(),
        merged: Int = 0,
        stale: Int = 0,
        partial: Int = 0
    ): List<Emit> = when {
        // Failures include no CardRevoked, so the card stays. onScreen only chooses Error or
        // Notice, and the text depends only on whether any record was merged.
        failed > 0 -> listOf(
            if (onScreen) Emit.Error(
                if (merged > 0) "有 $failed 条撤回失败，可在物品列表中手动修改或删除"
                else "有 $failed 条撤回失败，可在物品列表中手动删除"
            ) else Emit.Notice(
                if (merged > 0) "有 $failed 条撤回失败，可在物品列表中手动修改或删除"
                else "有 $failed 条撤回失败，可在物品列表中手动删除"
            )
        )
        // Stale results give one notice whether or not the undo is on screen. For example, stale 2
        // of total 5 picks the second text, and 5 of 5 picks the first.
        stale > 0 -> listOf(Emit.Notice(
            if (stale == total) "位置已被修改，无法撤回"
            else "有 $stale 条位置已被修改，没有撤回；其余已撤回"
        ))
        // On screen, a partial revert revokes the card and replies. Off screen, it only posts a
        // notice.
        partial > 0 -> if (onScreen) listOf(
            Emit.CardRevoked,
            Emit.Reply("已撤回，但有些改动期间已被修改或无法还原，可在物品列表中核对")
        ) else listOf(Emit.Notice(
            "已撤回，但有些改动期间已被修改或无法还原，可在物品列表中核对"
        ))
        // An off-screen clean undo names the items through staleText instead of revoking a card.
        !onScreen -> listOf(Emit.Notice(staleText(total, names, merged)))
        // The on-screen clean branches are chosen by merged count. For example, total 3 with
        // merged 1 hits the mixed branch, and merged 0 falls through to the total==1 check.
        merged == total -> listOf(Emit.CardRevoked, Emit.Reply("已撤回，已恢复成记录前的样子"))
        merged > 0 -> listOf(Emit.CardRevoked, Emit.Reply("已撤回这 $total 条记录"))
        total == 1 -> listOf(Emit.CardRevoked, Emit.Reply("已撤回，这条记录没有保存"))
        else -> listOf(Emit.CardRevoked, Emit.Reply("已撤回，这 $total 条记录没有保存"))
    }

    /**
     * Returns the reply text to send after the card goes, or null when the
     * emissions revoke no card.
     */
    fun discardFallback(emits: List<Emit>): String? =
        if (emits.none { it is Emit.CardRevoked }) null
        else emits.filterIsInstance<Emit.Reply>().firstOrNull()?.text

    /**
     * Called only from the off-screen clean branch, so no failures, stale or partial records
     * remain here.
     */
    private fun staleText(total: Int, names: List<String>, merged: Int): String {
        if (names.isEmpty()) {
            // Without names, the count of records is reported instead.
            return if (total == 1) "已撤回上一条记录" else "已撤回上一次的 $total 条记录"
        }
        // Names are joined in list order with the enumeration comma inside corner brackets.
        val label = "「${names.joinToString("、")}」"
        return when {
            merged == total -> "已撤回$label，已恢复成记录前的样子"
            merged > 0 -> "已撤回$label"
            else -> "已撤回${label}，没有保存"
        }
    }
}
