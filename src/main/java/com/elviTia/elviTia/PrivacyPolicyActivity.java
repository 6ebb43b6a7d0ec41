/*
 * Shows the privacy policy in a WebView loaded from a bundled raw HTML resource. Theme index 0
 * gets one file, and every other theme gets the other.
 */
package com.elviTia.elviTia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.elviTia.elviTia.utils.ThemesUtil;

public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemesUtil.onActivityCreatedSetTheme(this);
        setContentView(R.layout.activity_privacy_policy);

        WebView webView = findViewById(R.id.privacyPolicyWebView);
        if (ThemesUtil.getCurrentTheme() == 0) {
            webView.loadUrl("file:///android_res/raw/idorprivacypolicy_blue.html.html");
        }
        else {
            webView.loadUrl("file:///android_res/raw/idorprivacypolicy_black.html.html");
        }
    }
}
