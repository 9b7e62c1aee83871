/*
 * Chooses a heading from a query outcome and decides whether it shows; NONE has no label, so it is
 * never visible.
 */
package com.example.itemfinder.service

import com.example.itemfinder.R

/**
 * 结果区标题。
 */
enum class ResultHeading(val labelRes: Int?) {
    FOUND(R.string.result_label_found),

    NOT_FOUND(R.string.result_label_not_found),

    ERROR(R.string.result_label_error),

    DONE(R.string.result_label_done),

    NONE(null),
    ;

    /**
     * 标题是否可见：有标题文案且文字可见时显示；文字不可见时仅 FOUND 随查询卡显示。
     */
    fun visibleWith(textVisible: Boolean, queryCardsShown: Boolean): Boolean = when {
        labelRes == null -> false
        textVisible -> true
        // When text is hidden, only FOUND can show, and only together with query cards; NOT_FOUND
        // stays hidden.
        this == FOUND -> queryCardsShown
        else -> false
    }

    companion object {
        /** 查询结果的标题，失败优先于找到与否。 */
        fun forQuery(failed: Boolean, found: Boolean): ResultHeading = when {
            failed -> ERROR
            found -> FOUND
            else -> NOT_FOUND
        }
    }
}
