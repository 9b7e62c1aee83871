package com.example.itemfinder.network

import java.io.IOException

/** 非可重试的流级故障，例如响应不是事件流。 */
class AgentStreamException(message: String, cause: Throwable? = null) : IOException(message, cause)
