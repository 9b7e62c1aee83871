package com.example.itemfinder.service

/**
 * 一条待渲染回复：[render] 执行渲染并返回是否改过 UI；被丢弃而不渲染时调用 [onDiscard]（可为空）。
 */
internal class DeferredRender(
    val render: () -> Boolean,
    val onDiscard: (() -> Unit)? = null
)
