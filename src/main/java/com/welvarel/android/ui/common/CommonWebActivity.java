/*
 * Shows a web page in a ProgressWebView with JavaScript on, sets each title the page reports as
 * the screen title, and closes on the cancel button. Other code opens it through
 * gotoCommonWebActivity, which puts the address in the target_url extra.
 */
package com.welvarel.android.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.widget.ProgressWebView;

/**
 * Generic in-app browser for the page given in the "target_url" extra; the page title becomes the
 * screen title.
 */
public class CommonWebActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_common_web);
    final TextView title = (TextView) findViewById(R.id.common_web_title);
    ProgressWebView webView = (ProgressWebView) findViewById(R.id.common_web_webview);
    webView.getSettings().setJavaScriptEnabled(true);
    // Links open inside this screen rather than in an external browser.
    webView.setWebViewClient(new WebViewClient());
    // The view calls this listener with the page title. It is a plain field, so setting it again
    // replaces the previous listener.
    webView.mListener = new ProgressWebView.onReceiveTitleListener() {
      @Override public void onReceiveTitle(String pageTitle) {
        title.setText(pageTitle);
      }
    };
    // Loads whatever the extra holds, so the activity must be started through
    // gotoCommonWebActivity or with that extra set.
    webView.loadUrl(getIntent().getStringExtra("target_url"));
    findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
  }

  public static void gotoCommonWebActivity(Context context, String url) {
    // The context must be able to start an activity. A context that is not an Activity would need
    // FLAG_ACTIVITY_NEW_TASK, which is not set here.
    Intent intent = new Intent(context, CommonWebActivity.class);
    intent.putExtra("target_url", url);
    context.startActivity(intent);
  }
}
