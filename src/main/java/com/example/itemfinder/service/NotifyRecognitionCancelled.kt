/*
 * Forwards a cancelled recognition to the registered listener as an error code.
 */
package com.example.itemfinder.service

import android.speech.SpeechRecognizer

/** 已开始的录音过程被 cancel 时，回调 onError(5)（CLIENT_SIDE）等效于取消 */
internal fun SenseVoiceRecognitionManager.notifyRecognitionCancelled() {
            recognitionListener?.onError(SpeechRecognizer.ERROR_CLIENT)
        }
