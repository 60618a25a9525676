/*
 * A single-method contract that hands an implementer a WebView so it can apply its own settings to
 * it.
 */
package com.draronia.custom.webview;

import android.webkit.WebView;

public interface WebViewConfig {
  void configWebView(WebView webview);
}
