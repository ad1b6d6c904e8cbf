/*
 * Tests UserList against the local server. After a real login as alice, the tray lists three story
 * rows, and pressing one starts ImageActivity with that row's url and username. A sessionid that
 * the server never issued gets a 403, and UserList shows it as the login_problem toast.
 */
package com.fenbelor.instastorysaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @Test
    public void listsFollowedStoriesAndOpensOne() throws Exception {
        assertEquals("true", InstaProcess.login("alice", "wonderland"));
        UserList activity = Robolectric.setupActivity(UserList.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        StandIn.waitFor(() -> list.getAdapter() != null);
        // Three rows means the accounts alice follows have three story images in total, one row
        // per image. Row 0 is not checked.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("bob", list.getAdapter().getItem(1));
        assertEquals("carol", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(System.getProperty("instagram.url") + "/media/carol1.jpg", started.getStringExtra("url"));
        assertEquals("carol", started.getStringExtra("username"));
    }

    @Test
    public void refusedSessionIsToldWithToast() throws Exception {
        // The sessionid has the pk%3A form of issued ones, but the server holds no such session.
        // getStories throws on the 403, the task returns null, and the toast follows.
        InstaProcess.setSession("csrftoken=x; ds_user_id=1000; sessionid=1000%3Aforged");
        UserList activity = Robolectric.setupActivity(UserList.class);
        StandIn.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.login_problem)));
    }
}
