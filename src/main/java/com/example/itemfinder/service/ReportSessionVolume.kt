/*
 * Applies the same session gate as the audio volume reporter, so readings from stale sessions are
 * dropped silently.
 */
package com.example.itemfinder.service

/**
 * 把识别音量上报给业务侧。
 * 该会话已不是当前会话时，则不再回调业务侧。
 */
internal fun SenseVoiceRecognitionManager.reportSessionVolume(currentSession: Int, vol: Float) {
        if (!sessions.isCurrent(currentSession)) return
        volumeCallback?.invoke(vol)
    }
