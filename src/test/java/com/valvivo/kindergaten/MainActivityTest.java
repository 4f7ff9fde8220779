/*
 * Robolectric test that starts from the manifest's launcher entry after SignedIn.begin has
 * prepared the application. It checks that the launcher intent resolves to MainActivity, starts
 * MainActivity with that intent, and polls the home message list until a MessageRecent with the
 * expected content has arrived from the server.
 */
package com.valvivo.kindergaten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.valvivo.kindergaten.bean.MessageRecent;
import com.valvivo.start.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The manifest's launcher opens the home tab, which lists a message fetched from the server. */
    @Test
    public void launcherShowsServerMessageOnHomeTab() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SignedIn.begin(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // queryIntentActivities returns the activities matching the launcher intent, and get(0)
        // throws if the package declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);

        // setup drives the activity through create, start and resume, and passing main gives it
        // the same intent a launcher would send.
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.home_Message_lv);
        // The check is repeated because the list fills only after an asynchronous server reply;
        // the instanceof test skips rows of other types.
        assertTrue(SignedIn.waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object row = list.getAdapter().getItem(i);
                if (row instanceof MessageRecent && "明天上午九点开家长会".equals(((MessageRecent) row).getContent())) {
                    return true;
                }
            }
            return false;
        }));
    }
}
