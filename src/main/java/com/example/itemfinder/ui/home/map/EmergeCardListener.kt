/*
 * Places a card on its emerge start frame when its animator starts, and hands cleanup to the
 * renderer on cancel; onAnimationEnd isn't overridden, so a finished run keeps the animator's last
 * values.
 */
package com.example.itemfinder.ui.home.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.LinearLayout

/**
 * Emerge 카드 애니메이션의 리스너입니다. 시작 시 카드를 시작 프레임에 두고,
 * 취소되면 카드 변형을 되돌립니다.
 */
internal class EmergeCardListener(
    private val card: LinearLayout,
    private val dx: Float,
    private val dy: Float,
    private val sx: Float,
    private val sy: Float,
    private val renderer: MapHomeRenderer,
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        // 흐린 상태로, 오프셋·스케일된 위치에서 출발한다.
        card.alpha = 0.2f
        // dx, dy, sx and sy come from the caller and set the offset and scale the card animates
        // back from.
        card.translationX = dx
        card.translationY = dy
        card.scaleX = sx
        card.scaleY = sy
    }

    override fun onAnimationCancel(animation: Animator) {
        // 취소 시 카드를 기본 변형으로 되돌린다.
        renderer.resetCardTransform()
    }
}
