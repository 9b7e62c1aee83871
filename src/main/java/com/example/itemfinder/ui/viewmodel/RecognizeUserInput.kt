package com.example.itemfinder.ui.viewmodel

/**
 * 交给意图识别服务处理用户输入
 */
internal suspend fun MainViewModel.recognizeUserInput(
    text: String,
): com.example.itemfinder.service.IntentRecognitionService.ProcessOutcome =
    intentRecognitionService.processUserInput(text)
