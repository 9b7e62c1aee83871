package com.example.itemfinder.network

import java.io.IOException

/**
 * 会话已变化时抛出，表示请求不会发往服务器。
 */
class SessionChangedException : IOException("会话已变，请求不发出")
