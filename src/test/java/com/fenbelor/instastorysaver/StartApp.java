/*
 * Looks up the launcher activity through the package manager's launch intent and builds it through
 * create, start and resume with that intent. It then walks the window's view tree depth first. For
 * each visible leaf view that has an id, it prints one line with the view's resource entry name,
 * its class and, for a TextView, its text and any hint. A view that is not VISIBLE is skipped
 * together with all of its children.
 */
package com.fenbelor.instastorysaver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, for the README's start command (the test run leaves it out): starts
 * the Instagram stand-in, launches the manifest's launcher activity under Robolectric and prints
 * what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println(activity.getClass().getSimpleName() + " against " + InstaProcess.baseUrl());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getId() != View.NO_ID) {
            String shown = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                    + (((TextView) view).getHint() == null ? "" : " hint \"" + ((TextView) view).getHint() + "\"") : "";
            // getResourceEntryName throws for an id that names no resource, which is why views
            // with NO_ID are excluded above.
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + view.getClass().getSimpleName() + shown);
        }
    }
}
