/*
 * Opens the url extra in a WebView with JavaScript on, titled by the name extra; a plain
 * WebViewClient keeps link navigation inside this WebView instead of handing it to another app.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 网页：extra url、name
 */
public class CommonBrowser extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_browser);
		((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra("name"));
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
