package com.belrenex.screenshort.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.utils.CommonUtils;

/**
 * Shows the page of a good (the "click_url" extra that FaxianActivity passes) in a WebView.
 */
public class ShowTbUrlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_tb_url);
        CommonUtils.setTitle(this, getString(R.string.faxian_goods_detail), View.VISIBLE, View.GONE, getSharedPreferences("record", MODE_PRIVATE));
        WebView webView = (WebView) findViewById(R.id.tbWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页内打开，不交给外部浏览器
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("click_url"));
    }
}
