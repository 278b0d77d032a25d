/*
 * Asks the package manager for the app's MAIN/LAUNCHER activities, expects exactly one, and
 * requires it to be an Activity000. It then starts that activity and checks that its screen list
 * shows one row for each entry of activity_000_screens.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void manifestLauncherListsTheScreens() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.mivorio.dev546104.app960961");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        // asSubclass throws a ClassCastException if the launcher is not an Activity000, which
        // fails the test.
        Class<? extends Activity000> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity000.class);
        // setup runs create, start and resume, so the list has its adapter by the time it is read.
        Activity000 activity = Robolectric.buildActivity(launcher).setup().get();
        ListView list = activity.findViewById(R.id.screen_list);
        String[] screens = activity.getResources().getStringArray(R.array.activity_000_screens);
        assertEquals(screens.length, list.getAdapter().getCount());
    }
}
