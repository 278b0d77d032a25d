/*
 * Launches the app under Robolectric and prints the visible text of its launcher and, when asked,
 * of one screen opened through AppHost.
 */
package com.mivorio.dev546104.app960961;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start, not a test: starts the activity that the manifest marks MAIN/LAUNCHER, as a
 * device would, and prints what it shows. With -Dscreen=NAME it taps that entry in the launcher
 * and prints the screen that opens. README gives the command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity the package manager resolves for MAIN/LAUNCHER in this package;
        // an empty result throws IndexOutOfBoundsException.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> launcherClass = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity launcher = Robolectric.buildActivity(launcherClass, main).setup().get();
        print(launcher);

        String screen = System.getProperty("screen");
        if (screen == null || screen.isEmpty()) {
            return;
        }
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_screens);
        for (String screenClass : classes) {
            // Matches the simple class name after a dot, so -Dscreen=Audio521376 finds the fully
            // qualified entry; the first match wins.
            if (screenClass.endsWith("." + screen)) {
                // The screen's web addresses are answered by the stand-in media server.
                AppHost host = new AppHost().withMediaServer();
                try {
                    print(host.open(Class.forName(screenClass).asSubclass(Activity.class)));
                } finally {
                    host.stop();
                }
                return;
            }
        }
        System.out.println("No screen named " + screen + " in the launcher.");
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews print nothing; a Button is a TextView, so its label prints as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Adapter views print their items' toString values instead of visiting row views, so rows
        // not laid out yet are still listed.
        if (view instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) view;
            for (int i = 0; i < adapterView.getCount(); i++) {
                System.out.println(indent + "- " + adapterView.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
