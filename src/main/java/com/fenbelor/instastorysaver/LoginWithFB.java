/*
 * A WebView with JavaScript enabled opens the web login page at InstaProcess.baseUrl(). After each
 * page finishes, the client reads the WebView's cookies for that same base URL. If a sessionid
 * cookie is among them, it hands the whole cookie string to InstaProcess.setSession, saves the
 * session, opens UserList and closes this screen. A page without a sessionid leaves the screen as
 * it is, so the check simply runs again on the next page the user reaches.
 */
package com.fenbelor.instastorysaver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Logs in through the service's web login page, where the user can choose Facebook. Once a page
 * finishes with a sessionid cookie, that session is kept as after a password login.
 */
public class LoginWithFB extends AppCompatActivity {

    WebView webLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_fb);
        webLogin = (WebView) findViewById(R.id.webview);
        webLogin.getSettings().setJavaScriptEnabled(true);
        webLogin.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // CookieManager gives null when it holds no cookie for the URL, hence the null
                // test before InstaProcess.cookie splits the string.
                String cookies = CookieManager.getInstance().getCookie(InstaProcess.baseUrl());
                if (cookies != null && InstaProcess.cookie(cookies, "sessionid") != null) {
                    // The session is held first, so it is in place both when it is saved and when
                    // UserList sends its first request with it.
                    InstaProcess.setSession(cookies);
                    LoginActivity.saveSession(LoginWithFB.this);
                    Helper.showToast(LoginWithFB.this, getString(R.string.login_success), Toast.LENGTH_LONG);
                    startActivity(new Intent(LoginWithFB.this, UserList.class));
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    // Finishing keeps a back press in UserList from returning to the web login
                    // page.
                    finish();
                }
            }
        });
        webLogin.loadUrl(InstaProcess.baseUrl() + "/accounts/login/");
    }
}
