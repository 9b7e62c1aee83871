/*
 * Pure animation and layout helpers for the journal page, with no UI or SDK state. stamp and float
 * turn a progress value or a clock time into a pose. waveBar and smoothVolume shape the recording
 * waveform. marks splits a spoken sentence into item-name and location ranges through firstOf,
 * items, ownerStripped and trimmed. Everything else is fixed geometry and timing. Nothing is
 * mutable, so callers can use any function in any order and from any frame.
 */
package com.example.itemfinder.ui.home.journal

import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.ui.home.HomeDockSpacing
import com.example.itemfinder.ui.home.orb.CubicBezier
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin

/**
 * 记录页的动效参数与领域计算。
 *
 * 全是纯函数 / 纯常量，不碰任何 UI 或 SDK：composable 只负责画。
 */
object JournalMotion {

    // --- 影印章落定 ------------------------------------------------
    const val STAMP_MS = 700L
    /**
     * Share of the 700 ms stamp spent on the drop phase, about 385 ms; the settle phase gets the
     * remaining 0.45.
     */
    private const val STAMP_SPLIT = 0.55f

    /**影印章在 [progress]∈[0,1] 时的位姿：前 [STAMP_SPLIT] 从上方弹落、转正并缩小（alpha 随之渐显），
     * 其后回稳到终态角度 [rot]。两段在切分点衔接。*/
    fun stamp(progress: Float, rot: Float = -2f): StampPose {
        // Clamping means a progress below 0 or above 1 gives exactly the start or end pose instead
        // of extrapolating.
        val t = progress.coerceIn(0f, 1f)
        if (t < STAMP_SPLIT) {
            // The drop phase rescales t to 0..1 over the split, so t = 0.275 feeds 0.5 to the
            // curve. Alpha is clamped separately because only the alpha is used as an opacity,
            // while translate (-70 to 5 dp), rotation (-10 to rot+1) and scale (1.18 to 0.98) run
            // through the unclamped lerp.
            val p = CubicBezier.SPRING.getInterpolation(t / STAMP_SPLIT)
            return StampPose(
                alpha = p.coerceIn(0f, 1f),
                translateDp = lerp(-70f, 5f, p),
                rotation = lerp(-10f, rot + 1f, p),
                scale = lerp(1.18f, 0.98f, p),
            )
        }
        // The settle phase maps t from 0.55..1 back to 0..1. It starts from the drop phase's end
        // values (5 dp, rot+1, 0.98), which keeps the pose continuous when the curve maps 0 to 0
        // and 1 to 1.
        val p = CubicBezier.SPRING.getInterpolation((t - STAMP_SPLIT) / (1f - STAMP_SPLIT))
        return StampPose(
            alpha = 1f,
            translateDp = lerp(5f, 0f, p),
            rotation = lerp(rot + 1f, rot, p),
            scale = lerp(0.98f, 1f, p),
        )
    }

    /**影印章的位姿。*/
    data class StampPose(val alpha: Float, val translateDp: Float, val rotation: Float, val scale: Float)

    // --- 条目卡轻摇 ------------------------------------------------
    const val TAG_FLOAT_MS = 6_000L
    /**
     * The delays are negative, so subtracting them moves a card ahead in its cycle. Card 1 runs
     * 2000 ms ahead of card 0, and card 2 runs 4000 ms ahead.
     */
    val TAG_DELAYS_MS = longArrayOf(0L, -2_000L, -4_000L)
    const val TAG_FLOAT_LIFT_DP = 3f
    /**
     * Starting angles alternate in sign, so neighbouring cards tilt opposite ways at the same
     * moment.
     */
    val TAG_ROTATIONS = floatArrayOf(-2f, 1.5f, -1f)

    /**取第 [index] 张卡在 [nowMs] 的轻摇位姿：按卡错开相位，
     * ease-in-out 来回摆动，rotation 在 ±角度间往返，同时上浮 [TAG_FLOAT_LIFT_DP]。*/
    fun float(index: Int, nowMs: Long): FloatPose {
        // The index wraps around both arrays, so a fourth card reuses the first card's angle and
        // delay.
        val rot = TAG_ROTATIONS[index % TAG_ROTATIONS.size]
        val delay = TAG_DELAYS_MS[index % TAG_DELAYS_MS.size]
        // One full swing is 12000 ms: 6000 ms out and 6000 ms back.
        val cycle = 2 * TAG_FLOAT_MS
        // floorMod keeps the phase in 0 until 12000 even when nowMs - delay is negative. For card
        // 1 at nowMs = 1000, the phase is 1000 + 2000 = 3000.
        val phase = Math.floorMod(nowMs - delay, cycle)
        // Folding the phase gives a triangle wave, so phase 9000 maps to the same 3000 as phase
        // 3000 and the motion reverses smoothly.
        val half = if (phase < TAG_FLOAT_MS) phase.toFloat() else (cycle - phase).toFloat()
        val prog = CubicBezier.EASE_IN_OUT.getInterpolation(half / TAG_FLOAT_MS)
        // At prog 0 the card sits at rot and 0 dp. At prog 1 it sits at -rot and -3 dp, with
        // negative meaning lifted.
        return FloatPose(
            rotation = lerp(rot, -rot, prog),
            translateDp = -TAG_FLOAT_LIFT_DP * prog,
        )
    }

    data class FloatPose(val rotation: Float, val translateDp: Float)

    // --- 录音波形 ----------------------------------------------------
    const val WAVE_BARS = 38
    const val WAVE_ALPHA = 0.95f
    const val WAVE_INSET_DP = 24f
    const val WAVE_MIN_BAR_DP = 4f

    /**第 [i] 根波形条的高度（像素）：两端低、中间高的包络 × 随音量和时间起伏的振幅，
     * 不低于 [minPx]。*/
    fun waveBar(i: Int, tMs: Float, vol: Float, heightPx: Float, minPx: Float): Float {
        // The envelope is a half sine across the 38 bars. Bar 0 gets about 0.04 and bar 18 about
        // 1.0, and the curve is symmetric about the middle.
        val envelope = sin((i + 0.5) / WAVE_BARS * PI).toFloat()
        // The product of the two sines lies in -1..1, so the bracket lies in 0..1 and speak ranges
        // over 0..0.88·vol. Different bar offsets keep neighbouring bars out of step.
        val speak = vol * 0.88f * (0.5f + 0.5f * sin(tMs / 110f + i * 1.7f) * sin(tMs / 53f + i * 0.9f))
        // 音量为 0 时仍保留一点基线高度
        return max(minPx, heightPx * 0.78f * envelope * (speak + 0.12f + 0.06f))
    }

    /**把音量向 [target]（夹到 0..1）平滑靠近，避免波形抖动 */
    fun smoothVolume(current: Float, target: Float): Float =
        current + (target.coerceIn(0f, 1f) - current) * 0.16f

    // --- 句子标记 ----------------------------------------------------
    const val MARK_MS = 600L
    const val MARK_STAGGER_MS = 350L
    const val MARK_POS = 0.85f
    const val MARK_SIZE = 0.42f

    /**
     * List order does not matter here because firstOf picks the earliest match and then the
     * longest. "放哪儿" therefore beats "放哪" at the same index.
     */
    private val ASK_WORDS = listOf(
        "放哪儿", "放哪里", "放哪", "在哪儿", "在哪里", "在哪",
        "哪儿", "哪里", "怎么", "如何", "有没有",
    )
    /**
     * The bare "放" acts as a fallback; any longer verb starting at the same index wins over it.
     */
    private val PLACE_VERBS = listOf(
        "放在", "放到", "放进", "放回", "放入", "搁在", "搁到", "收在",
        "收进", "收到", "挂在", "塞在", "塞进", "存在",
        "锁在", "摆在", "藏在", "丢在", "放",
    )
    /**
     * Leads are stripped repeatedly, so "帮我记一下我把…" loses both "帮我记一下" and "我把".
     */
    private val LEADS = listOf(
        "帮我记一下", "帮我记住", "帮我记", "记一下", "我把", "我将", "把", "将",
    )
    private val SEPARATORS = listOf("还有", "以及", "和", "跟", "与", "、", "，", ",")
    private const val ITEM_TAIL = "都也全还又，,。、"
    private const val PLACE_TAIL = "了啦呢吗吧呀哦。！？!?，,.、"
    /**
     * The whitespace set includes the full-width ideographic space.
     */
    private const val SPACE = " \t\u3000"

    /**一句话里哪些是物品名、哪些是位置——只做 UX 强调，不改原文 */
    fun marks(text: String): List<IntRange> {
        if (text.isBlank()) return emptyList()
        // 问句：问语之前的是物品
        firstOf(text, ASK_WORDS)?.let { (idx, _) -> return items(text, 0, idx) }
        // 存放句：动词前是物品，动词后是位置
        val v = firstOf(text, PLACE_VERBS) ?: firstOf(text, listOf("在")) ?: return emptyList()
        val (idx, len) = v
        val items = items(text, 0, idx)
        // The location runs from just after the verb to the end of the text. In "我把钥匙放在抽屉里了", "放在"
        // sits at index 4; the item becomes 2..3 ("钥匙") and the location becomes 6..8 ("抽屉里"),
        // with "了" trimmed.
        val term = trimmed(text, idx + len, text.length, PLACE_TAIL)
        return items + listOfNotNull(term)
    }

    /** 从下标 1 起找最早出现的词；同一位置取更长的词。返回 (位置, 词长) */
    private fun firstOf(text: String, words: List<String>): Pair<Int, Int>? {
        var best: Pair<Int, Int>? = null
        for (w in words) {
            // The search starts at index 1, so a word at index 0 is never reported.
            val idx = text.indexOf(w, 1)
            // An earlier index always wins. At equal indexes the longer word wins, whatever the
            // order of the list.
            if (idx >= 0 && (best == null || idx < best.first || idx == best.first && w.length > best.second)) {
                best = idx to w.length
            }
        }
        return best
    }

    /** 把 [from,to) 这段去掉开头的引导语，按分隔词切成若干物品名 */
    private fun items(text: String, from: Int, to: Int): List<IntRange> {
        var rest = from
        while (rest < to) {
            // A lead is stripped only if at least one character remains before to, so text that is
            // nothing but a lead keeps it.
            val lead = LEADS.firstOrNull { text.startsWith(it, rest) && rest + it.length < to }
            if (lead == null) break
            rest += lead.length
        }
        // 去掉尾部的副词和标点
        var end = to
        while (end > rest && ITEM_TAIL.contains(text[end - 1])) end--
        val result = mutableListOf<IntRange>()
        var segStart = rest
        var i = rest
        while (i <= end) {
            // At i == end the separator is "" rather than null, which forces the last segment to
            // be emitted. A separator counts only if it fits entirely before end.
            val sep = if (i < end) SEPARATORS.firstOrNull { text.startsWith(it, i) && i + it.length <= end } else ""
            if (sep != null) {
                ownerStripped(text, segStart, i)?.let {
                    result += it
                }
                // Advancing by at least 1 lets the empty end marker push i past end, which ends
                // the loop. For "钥匙和手机", the loop emits "钥匙" and then "手机".
                i += sep.length.coerceAtLeast(1)
                segStart = i
            } else i++
        }
        return result
    }

    /** 物品段里的「X 的 Y」只取 Y——「我的钥匙」→「钥匙」 */
    private fun ownerStripped(text: String, from: Int, to: Int): IntRange? {
        // Only the last "的" at or before to-1 is considered.
        val cut = text.lastIndexOf('的', to - 1)
        // The "的" is honoured only if it lies inside the segment and is not its final character. A
        // "的" before from or at the very end leaves the whole segment in place.
        val startFromCut = if (cut in from until to - 1) cut + 1 else from
        return trimmed(text, startFromCut, to, ITEM_TAIL)
    }

    /** 去掉开头空白与末尾空白/[trailChars]，没剩下就 null */
    private fun trimmed(text: String, from: Int, to: Int, trailChars: String): IntRange? {
        // The result is an inclusive IntRange, with start until end. Null means nothing but
        // whitespace or tail characters remained.
        var start = from
        var end = to
        while (start < end && text[start] in SPACE) start++
        while (end > start && (text[end - 1] in trailChars || text[end - 1] in SPACE)) end--
        return if (end > start) start until end else null
    }

    // --- 记录列表 ----------------------------------------------------
    private const val STATUS_NORMAL = 1

    /** 记录页最多展示的卡片数 */
    const val MAX_RECENT = 3

    /**记录页卡片：只取有位置且状态正常的物品，按更新时间（为空则用创建时间）倒序，取前 [limit] 条。*/
    fun recent(items: List<Item>, limit: Int = MAX_RECENT): List<Item> =
        items.filter { it.location.isNotBlank() && it.status == STATUS_NORMAL }
            .sortedByDescending { it.updateTime.ifBlank { it.createTime } }
            .take(limit)

    /**卡片上的位置展示：按「/」拆开，只留非空的后两段，用「 · 」连接。*/
    fun place(path: String): String =
        path.split('/').map { it.trim() }.filter { it.isNotEmpty() }.takeLast(2).joinToString(" · ")

    // --- 卡片几何（dp）--------------------------------------------
    const val CARD_TOP_DP = 93f
    const val CARD_SIDE_DP = 30f
    /** 卡片整体倾斜角（度） */
    const val CARD_ROTATION = -2f
    const val CARD_PAD_TOP_DP = 34f
    const val CARD_PAD_BOTTOM_DP = 20f
    const val CARD_PAD_H_DP = 24f
    const val CARD_RADIUS_DP = 18f

    // --- 卡内文案 -------------------------------------------------
    const val DATE_SP = 14f
    const val DATE_LETTER_SPACING = 0.06f
    const val ITEM_NAME_SP = 32f
    const val ANSWER_SP = 19f
    const val ANSWER_LINE_HEIGHT = 1.8f
    const val BADGE_LETTER_SPACING = 0.1f
    const val LABEL_SP = 14f
    const val LABEL_LETTER_SPACING = 0.1f

    // --- 页面 -----------------------------------------------------
    const val PAGE_TOP_DP = 71f
    const val HOLE_TOP_DP = 13f
    const val HOLE_DP = 12f
    const val PAGE_TIP_GAP_DP = 12f
    const val PAGE_START_DP = 26f
    const val PAGE_LIFT_DP = 36f
    const val PAGE_FADE_MS = 450L
    const val PAGE_MOVE_MS = 700L

    private const val SAFE_TOP = 47f
    private const val SAFE_BOTTOM = 34f

    // --- 顶部栏 ---------------------------------------------------
    const val HEADER_START_DP = 24f
    const val HEADER_END_DP = 12f
    const val HEADER_TOP_DP = 7f
    const val HELLO_SP = 17f
    const val HELLO_LETTER_SPACING = 0.04f
    const val ICON_BUTTON_DP = 44f

    // --- 标题 -----------------------------------------------------
    const val TITLE_SP = 40f
    const val TITLE_LINE_HEIGHT = 1.22f
    const val TITLE_MARK_POS = 0.82f
    const val TITLE_MARK_SIZE = 0.38f
    const val TITLE_LETTER_SPACING = 0.02f
    const val TITLE_TOP_DP = 10f

    // --- 底部下划线 -------------------------------------------------
    const val UNDERLINE_START_DP = 24f
    const val UNDERLINE_END_OVER_DP = 4f
    const val UNDERLINE_BOTTOM_DP = 7f
    const val UNDERLINE_HEIGHT_DP = 10f
    const val UNDERLINE_STROKE_DP = 2f
    const val UNDERLINE_MS = 800L
    const val UNDERLINE_DELAY_MS = 450L

    // --- 标签挂绳 -------------------------------------------------
    const val STRING_DELAY_MS = 300L
    const val STRING_MS = 500L
    const val STRING_ALPHA = 0.6f
    const val STRING_LENGTH_DP = 60f
    const val STRING_WIDTH_DP = 1.5f

    // --- 标签 -----------------------------------------------------
    const val TAG_NAME_SP = 19f
    const val TAG_PLACE_SP = 13f
    const val TAG_PLACE_TOP_DP = 6f
    const val TAG_PAD_TOP_DP = 14f
    const val TAG_PAD_BOTTOM_DP = 12f
    const val TAG_PAD_H_DP = 14f
    const val TAG_RADIUS_DP = 14f
    const val TAG_WIDTH_DP = 128f

    // --- 问句页 ---------------------------------------------------
    const val SAY_SP = 34f
    const val SAY_LINE_HEIGHT = 1.5f
    const val SAY_LETTER_SPACING = 0.02f
    const val SAY_TOP_DP = 18f

    // --- 实时识别 -------------------------------------------------
    const val LIVE_TOP_DP = 103f
    const val LIVE_SIDE_DP = 28f
    const val LIVE_FADE_MS = 350L
    const val INK_IN_MS = 550L
    const val INK_IN_BLUR_DP = 5f

    // --- 最近记录区 -----------------------------------------------
    const val SECTION_SP = 13f
    const val SECTION_LETTER_SPACING = 0.12f
    const val SECTION_TOP_DP = 34f
    const val SECTION_END_DP = 26f
    const val RECENT_TOP_DP = 14f
    const val RECENT_GAP_DP = 12f
    const val RECENT_PAD_TOP_DP = 6f
    const val RECENT_PAD_BOTTOM_DP = 18f
    const val RECENT_SECTION_EXTRA_TOP_DP = 6f

    // --- 快捷词 ---------------------------------------------------
    const val CHIP_SP = 15f
    const val CHIP_GAP_DP = 8f
    const val CHIP_PAD_H_DP = 15f
    const val CHIP_PAD_V_DP = 9f
    const val CHIPS_TOP_DP = 12f
    const val CHIPS_END_DP = 52f

    // --- 提示与撤销 -------------------------------------------------
    const val TIP_SP = 14f
    const val TIP_BOTTOM_DP = 106f
    /**
     * This value is computed by a function call rather than written as a literal, so it cannot be
     * a const.
     */
    val TIP_BOTTOM_LIFTED_DP = HomeDockSpacing.tipBottomDp(TIP_BOTTOM_DP, 108f)
    /**
     * The undo bar rises 16 dp when lifted (116 to 132), the same amount the pill centre rises (58
     * to 74).
     */
    const val UNDO_BOTTOM_DP = 116f
    const val UNDO_BOTTOM_LIFTED_DP = 132f

    /** 页面底边位于抬起后的提示条及其间距之上时返回 true */
    fun dockLiftFits(pageBottomDp: Float, innerDp: Float, tipHeightDp: Float): Boolean =
        pageBottomDp <= innerDp - TIP_BOTTOM_LIFTED_DP - tipHeightDp - PAGE_TIP_GAP_DP

    // --- 底部胶囊按钮 -------------------------------------------------
    const val PILL_HEIGHT_DP = 68f
    /**
     * While listening, the pill grows from 68 to 84 dp tall and its corner radius drops from 34 to
     * 30 dp.
     */
    const val PILL_LISTEN_HEIGHT_DP = 84f
    const val PILL_RADIUS_DP = 34f
    const val PILL_LISTEN_RADIUS_DP = 30f
    const val PILL_SIDE_DP = 24f
    const val PILL_CENTER_BOTTOM_DP = 58f
    const val PILL_CENTER_BOTTOM_LIFTED_DP = 74f
    const val PILL_ICON_DP = 24f
    const val PILL_ICON_GAP_DP = 10f
    const val PILL_LABEL_SP = 18f
    const val PILL_LABEL_LETTER_SPACING = 0.06f
    const val PILL_LABEL_FADE_MS = 250L
    const val PILL_MORPH_MS = 450L
    const val PILL_PRESS_MS = 300L
    const val PILL_PRESSED_SCALE = 0.97f
    const val PILL_PROCESSING_ALPHA = 0.7f
    const val PILL_SHADOW_ALPHA = 0.8f
    const val PILL_WAVE_FADE_MS = 300L

    /**
     * Interpolation is unclamped, so p outside 0..1 extrapolates. For example, lerp(-70, 5, 0.5)
     * gives -32.5.
     */
    private fun lerp(a: Float, b: Float, p: Float) = a + (b - a) * p
}
