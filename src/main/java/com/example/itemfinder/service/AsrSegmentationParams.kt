/*
 * Fixed speech-recognition segmentation: a sentence ends after 1500 ms of silence, without
 * semantic punctuation.
 */
package com.example.itemfinder.service

/**
 * ASR 语音分段参数。
 *
 * - [MAX_SENTENCE_SILENCE_MS]：一句话的最大静音时长（毫秒）。
 * - [SEMANTIC_PUNCTUATION_ENABLED]：是否启用语义断句，此处关闭。
 */
object AsrSegmentationParams {
    const val MAX_SENTENCE_SILENCE_MS = 1500
    const val SEMANTIC_PUNCTUATION_ENABLED = false
}
