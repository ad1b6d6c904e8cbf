/*
 * Robolectric tests of ImageActivity, loading its image from the InstagramServer that StandIn
 * starts. They cover the image loading, saving to external storage, sharing and reposting through
 * a FileProvider content URI, the interstitial on the third press, and the back transition. Each
 * test opens the screen with the url and username extras that UserList passes. Before pressing
 * save, share or repost, a test waits on the main looper until the activity's bitmap field is set.
 */
package com.fenbelor.instastorysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // External storage is marked mounted, and the save test then looks for its file under
        // getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots for the process; each test here has new folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /* Opens the screen as UserList does */
    private ImageActivity open(String image) {
        // The url depends on the instagram.url property that StandIn.start sets, so setUp must run
        // before open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("url", System.getProperty("instagram.url") + "/media/" + image)
                .putExtra("username", "bob");
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    private ImageActivity openLoaded() throws Exception {
        ImageActivity activity = open("bob1.jpg");
        // The image arrives from background work delivered on the main looper, which waitFor idles
        // in steps of 25 ms, up to 200 times.
        StandIn.waitFor(() -> activity.bitmap != null);
        return activity;
    }

    /* The chooser's ACTION_SEND, after checking that its stream is the image through the provider */
    private Intent sent(ImageActivity activity, String title) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity the screen started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.fenbelor.instastorysaver.provider", uri.getAuthority());
        // Decoding the URI through the content resolver and matching the width shows that the
        // provider serves the written image, not just a well-formed URI.
        assertEquals(activity.bitmap.getWidth(),
                BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri)).getWidth());
        return send;
    }

    @Test
    public void imageLoadsAndHidesSpinner() throws Exception {
        ImageActivity activity = openLoaded();
        assertNotNull(activity.imgFull.getDrawable());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void pressBeforeImageArrivesAsksToWait() {
        ImageActivity activity = open("missing.jpg");
        // The press comes right after setup, with no wait on the looper. The asserted toast is
        // therefore the one for a press made before any bitmap exists.
        activity.txtDownload.performClick();
        assertEquals(activity.getString(R.string.wait_loading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesJpegToAppFolder() throws Exception {
        ImageActivity activity = openLoaded();
        activity.txtDownload.performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)).listFiles();
        // Exactly one file is expected because each test starts with fresh folders, which is also
        // why the provider's cached roots are cleared in setUp.
        assertEquals(1, saved.length);
        // The name must be the literal prefix storysaver+, exactly fourteen digits, then .jpg.
        assertTrue(saved[0].getName().matches("storysaver\\+\\d{14}\\.jpg"));
        assertEquals(activity.bitmap.getWidth(), BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // The saved path must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void shareOffersJpegThroughProvider() throws Exception {
        ImageActivity activity = openLoaded();
        activity.txtShare.performClick();
        assertEquals("image/jpg", sent(activity, activity.getString(R.string.share)).getType());
    }

    @Test
    public void repostSendsToInstagram() throws Exception {
        ImageActivity activity = openLoaded();
        activity.txtRepost.performClick();
        // The send intent is limited to the Instagram app's package, while share leaves the
        // package open.
        assertEquals("com.instagram.android", sent(activity, activity.getString(R.string.share_to_instagram)).getPackage());
    }

    @Test
    public void thirdPressShowsInterstitialAndRestartsCount() {
        // The counter is seeded at 1. The share press raises it to 2 with no ad. The repost press
        // is the third, so the ad stub's show logs one InterstitialAd line and the counter is
        // reset to 0. These presses do not wait for the image.
        RuntimeEnvironment.getApplication().getSharedPreferences("myCounterValue", Context.MODE_PRIVATE)
                .edit().putInt("counterValue", 1).commit();
        ImageActivity activity = open("bob1.jpg");
        activity.txtShare.performClick();
        assertEquals(2, activity.getSharedPreferences("myCounterValue", Context.MODE_PRIVATE).getInt("counterValue", -1));
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        activity.txtRepost.performClick();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals(0, activity.getSharedPreferences("myCounterValue", Context.MODE_PRIVATE).getInt("counterValue", -1));
    }

    @Test
    public void backClosesWithRightTransition() {
        ImageActivity activity = open("bob1.jpg");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back must set the right-hand pair of animations, the mirror of the left pair used when
        // opening screens.
        assertEquals(R.anim.trans_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.trans_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}
