/*
 * The start: does the Android launcher's part under Robolectric and no more. Surefire leaves it
 * out by default; run it with mvn -B test -Dtest=RunApp.
 */
package com.melleren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void launch() throws Exception {
        // The manifest's MAIN/LAUNCHER entry decides what starts, as on a device.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.melleren.app");
        Class<? extends Activity> launched =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launched, launch).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(activity.getClass().getSimpleName() + " "
            + (activity.isResumed() ? "resumed" : "not resumed")
            + ", page: " + shadowOf(page).getLastLoadedUrl());
    }
}
