/*
 * Hands each URL a popup WebView is about to load to the activity, whose true result cancels the
 * WebView's own load.
 */
package site.fendara.webapp

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        // A null request or URL reaches the activity as an empty string.
        return activity.handlePopupUrl(request?.url?.toString().orEmpty())
    }
}
