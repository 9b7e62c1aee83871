/*
 * Gates volume readings by session before handing them to an optional consumer callback.
 */
package com.example.itemfinder.service

/**
 * 仅当 [session] 仍是当前会话时，把音量 [vol] 经 volumeCallback 上报给使用方。
 */
internal fun SenseVoiceRecognitionManager.reportAudioVolume(session: Int, vol: Float) {
            if (!sessions.isCurrent(session)) return
            volumeCallback?.invoke(vol)
        }
