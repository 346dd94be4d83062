// Stand-in for the maker's web widgets: a plain WebView and an open WebViewClient.
package com.anasolute.widgets.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

class CustomWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)

open class CustomWebViewClient : WebViewClient()
