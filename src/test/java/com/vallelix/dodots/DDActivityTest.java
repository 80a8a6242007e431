/*
 * Robolectric checks of DDActivity, mostly read through the native side's log. Launch creates the
 * downloads folder, passes the apk path to the native side and builds the layout. A notification
 * id in the launch intent is reported, resuming clears notifications, and the back key is consumed
 * without finishing.
 */
package com.vallelix.dodots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class DDActivityTest extends DDActivityTestBase {

    @Test
    public void launchSetsUpTheGame() {
        launch();

        assertTrue(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).isDirectory());
        String apkPath = activity.getApplicationInfo().sourceDir;
        // sourceDir is the installed apk path, which must appear in the logged nativeSetPaths
        // call.
        assertTrue(nativeLog().contains("nativeSetPaths(" + apkPath + ")"));
        assertTrue(nativeLog().contains("onCreate()"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout frameLayout = (FrameLayout) content.getChildAt(0);
        assertTrue(frameLayout.getChildAt(0) instanceof RelativeLayout);
    }

    @Test
    public void launchFromANotificationReportsItsId() {
        // The id travels as the extra LID_KEY_NOTIFICATION_ID and must come back unchanged as 42.
        launch(new Intent(RuntimeEnvironment.getApplication(), DDActivity.class).putExtra("LID_KEY_NOTIFICATION_ID", 42));

        assertTrue(nativeLog().contains("onNotificationReceived(42)"));
    }

    @Test
    public void lifecycleAndBackKey() {
        launch();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(7, new Notification());
        controller.pause();
        // Clearing the log after pause means the removal line checked below can only come from the
        // resume.
        ShadowLog.clear();

        controller.resume();
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(nativeLog().contains("onRemoveReceivedNotifications()"));

        // onKeyDown returning true while isFinishing stays false shows the back key is handled
        // without closing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
