/*
 * Tears down one recognition run. It resets the recording state only for the current session and
 * then stops the Recognition client. It clears the shared currentRecognition reference only when
 * that reference still points at this run's instance.
 */
package com.example.itemfinder.service

import android.util.Log
import com.alibaba.dashscope.audio.asr.recognition.Recognition

/** 收尾：停止 Recognition 连接 → 清空引用。isRecording 按 [currentSession] 校验后复位 */
internal fun SenseVoiceRecognitionManager.finishRecognitionProcess(currentSession: Int, recognition: Recognition) {
        Log.d(TAG, "语音识别流程结束 (session=$currentSession, current=${sessions.currentId()})")
        // 只有当前会话才复位 isRecording，避免旧会话覆盖新会话的录音状态
        if (sessions.isCurrent(currentSession)) isRecording = false
        try {
            recognition.stop()
        } catch (e: Exception) {
            // Stop errors that report an already idle or invalid state are expected after a
            // finished run, so they are not logged.
            if (e.message?.contains("State invalid") != true &&
                e.message?.contains("expect recognition state is started but idle") != true) {
                Log.w(TAG, "finally 中停止 Recognition 出错: ${e.message}")
            }
        }
        if (currentRecognition === recognition) currentRecognition = null
    }
