/*
 * Shows a bundled HTML FAQ page in a WebView: the Simplified Chinese or Traditional Chinese page
 * for those language settings, and the English page for any other. The WebView's cache is cleared,
 * and it is set up with JavaScript, overview layout, zoom support, UTF-8 text and a transparent
 * background. Links open inside the same WebView instead of another app, and each request carries
 * a Referer header naming the page being left.
 */
package com.allavan.sciflycam.about;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allavan.sciflycam.utils.Util;
import com.ralrinia.RealFlashCamera.R;

import java.util.HashMap;
import java.util.Map;

public class FAQActivity extends Activity {

	private WebView mWebView;
	private String mFAQUrl;
	private final String CN_FAQ_URL = "file:///android_asset/faq_cn.html";
	private final String TW_FAQ_URL = "file:///android_asset/faq_tw.html";
	private final String EN_FAQ_URL = "file:///android_asset/faq_en.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.faq);
		if("zh-CN" == Util.getLanguageEnv()){
			mFAQUrl = CN_FAQ_URL;
		} else if ("zh-TW" == Util.getLanguageEnv()){
			mFAQUrl = TW_FAQ_URL;
		} else {
			mFAQUrl = EN_FAQ_URL;
		}
		initWebview();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebview() {
		mWebView = (WebView) findViewById(R.id.WebView);
		// Passing true also clears disk-cached files, so the asset page is always loaded fresh.
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setSupportZoom(true);
		// Color 0 is fully transparent, so the layout's background shows through the page.
		mWebView.setBackgroundColor(0);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String currentURL = view.getUrl();
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Referer", currentURL);
				view.loadUrl(url, extraHeaders);
				Log.d("", "=====================>>>>>shouldOverrideUrlLoading url:" + url);
				return true;
			}
		});
		mWebView.loadUrl(mFAQUrl);
	}
}
