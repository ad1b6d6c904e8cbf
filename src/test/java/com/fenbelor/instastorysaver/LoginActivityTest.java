/*
 * Robolectric tests of LoginActivity against the local InstagramServer. They cover the screen's
 * views, the checks made before any request, a good login, the two kinds of failed login, and
 * skipping the form when a session was saved. The login helper fills both fields and presses the
 * login button. The request then runs in the background, so each outcome is awaited through
 * StandIn.waitFor on a toast. InstaProcess keeps its session in static fields, so a test sees
 * whatever an earlier test left unless it sets the session itself.
 */
package com.fenbelor.instastorysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    private void login(String username, String password) {
        ((EditText) activity.findViewById(R.id.edt_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        activity.findViewById(R.id.txt_login).performClick();
    }

    @Test
    public void showsLoginScreenWithoutActionBar() {
        Typeface title = ((TextView) activity.findViewById(R.id.title_txt)).getTypeface();
        assertNotNull(title);
        // The title must use a loaded typeface, not the platform default.
        assertNotEquals(Typeface.DEFAULT, title);
        assertNotNull(activity.findViewById(R.id.edt_username));
        assertNotNull(activity.findViewById(R.id.edt_password));
        assertNotNull(activity.findViewById(R.id.txt_login_fb));
        assertNotNull(activity.findViewById(R.id.adView));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void checksFieldsAndNetworkBeforeLogin() {
        // A username of only a space must get the same error as an empty one.
        login(" ", "secret");
        assertEquals(activity.getString(R.string.enter_username),
                ((EditText) activity.findViewById(R.id.edt_username)).getError().toString());
        login("alice", "");
        assertEquals(activity.getString(R.string.enter_pass),
                ((EditText) activity.findViewById(R.id.edt_password)).getError().toString());
        // With no active network, Helper.isNetwork returns false, and the internet_problem toast
        // appears before any request is made.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login("alice", "wonderland");
        assertEquals(activity.getString(R.string.internet_problem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goodLoginKeepsSessionAndOpensUserList() throws Exception {
        login("alice", "wonderland");
        StandIn.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.login_success)));
        assertNotNull(InstaProcess.getSessionId());
        // The server numbers accounts from 1000 in file order, so alice is expected on the first
        // valid line of accounts.txt. Bob gets 1001 and carol 1002 in the other tests.
        assertEquals("1000", InstaProcess.getDs_user_id());
        assertEquals(InstaProcess.getSessionId(), Helper.getStringPreference(activity, "sessionid"));
        // The preference keys are "sessionid", "cooki" and "value", spelled as the app stores
        // them. A "value" of "true" marks a saved login.
        assertEquals(InstaProcess.getCookies(), Helper.getStringPreference(activity, "cooki"));
        assertEquals("true", Helper.getStringPreference(activity, "value"));
        assertEquals(UserList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndUnknownUserAreToldApart() throws Exception {
        login("alice", "wrong");
        StandIn.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.invalid_user_pass)));
        login("nobody", "wonderland");
        StandIn.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.user_not_found)));
        // Neither failed login writes "value", so it reads back as the "" that getStringPreference
        // returns for an unset key.
        assertEquals("", Helper.getStringPreference(activity, "value"));
    }

    @Test
    public void savedSessionGoesStraightToUserList() throws Exception {
        // InstaProcess.login is called directly on the test thread, so the session is held
        // synchronously before it is saved.
        assertEquals("true", InstaProcess.login("bob", "builder"));
        String sessionid = InstaProcess.getSessionId(), csrf = InstaProcess.getCsrf();
        LoginActivity.saveSession(activity);
        // setSession("") clears the held session: InstaProcess.cookie finds no name= part in "",
        // so sessionid, ds_user_id and csrf all become null. The new LoginActivity can only get
        // them back from the saved preferences.
        InstaProcess.setSession("");
        LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
        Intent started = shadowOf(next).getNextStartedActivity();
        assertEquals(UserList.class.getName(), started.getComponent().getClassName());
        assertEquals(sessionid, InstaProcess.getSessionId());
        assertEquals(csrf, InstaProcess.getCsrf());
        assertEquals("1001", InstaProcess.getDs_user_id());
    }
}
