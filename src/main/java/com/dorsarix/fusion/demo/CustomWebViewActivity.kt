/*
 * Shows a WebView that loads the page named by the intent's "url" extra, with JavaScript on; a
 * plain WebViewClient keeps link navigation inside this view.
 */
package com.dorsarix.fusion.demo

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.example.itemfinder.R

class CustomWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val webView: WebView = findViewById(R.id.webview)
        webView.webViewClient = WebViewClient()

        val settings = webView.settings
        settings.javaScriptEnabled = true

        val url = intent.getStringExtra("url")
        // With no extra, about:blank loads, so loadUrl never gets null.
        webView.loadUrl(url ?: "about:blank")
    }
}
