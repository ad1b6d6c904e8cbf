/*
 * Tests that LoginWithFB takes its session from the WebView's cookie jar. First a password login
 * for carol creates a real session. Its cookies are copied into CookieManager one name=value pair
 * at a time, and then the held session is cleared, so only the page check can restore it. The
 * client's onPageFinished is called by hand with the last loaded URL.
 */
package com.fenbelor.instastorysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginWithFBTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @Test
    public void sessionCookieOfThePageLogsIn() throws Exception {
        assertEquals("true", InstaProcess.login("carol", "singer"));
        String sessionid = InstaProcess.getSessionId();
        // InstaProcess.login joins the cookies with "; ", so splitting on that gives each pair for
        // setCookie.
        for (String cookie : InstaProcess.getCookies().split("; ")) {
            CookieManager.getInstance().setCookie(InstaProcess.baseUrl(), cookie);
        }
        InstaProcess.setSession("");
        LoginWithFB activity = Robolectric.setupActivity(LoginWithFB.class);
        WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals(InstaProcess.baseUrl() + "/accounts/login/", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(sessionid, InstaProcess.getSessionId());
        // "1002" is carol's id, which proves that the session came back from the copied cookies.
        assertEquals("1002", InstaProcess.getDs_user_id());
        assertEquals(sessionid, Helper.getStringPreference(activity, "sessionid"));
        assertEquals("true", Helper.getStringPreference(activity, "value"));
        assertEquals(UserList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageWithoutSessionStaysOpen() {
        // Clearing the jar drops the cookies the other test may have left. With only csrftoken
        // present, no sessionid is found, so the screen must stay open and start nothing.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(InstaProcess.baseUrl(), "csrftoken=abc");
        LoginWithFB activity = Robolectric.setupActivity(LoginWithFB.class);
        WebView web = (WebView) activity.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
