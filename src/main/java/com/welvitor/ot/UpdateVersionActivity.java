/*
 * Shows the server's download page, passed in the downloadPage extra, in a JavaScript-enabled
 * WebView. After loading, it removes any JavaScript interfaces registered under three names, so
 * page script cannot reach objects by those names.
 */
package com.welvitor.ot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class UpdateVersionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_version_layout);
		WebView webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		Intent intent = getIntent();
		String downloadPage = intent.getStringExtra("downloadPage");
		webView.loadUrl(downloadPage);
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
	}
}
