/*
 * Receives the foreground rebroadcast, for which LLLocalNotificationsManager registers it, and
 * passes any non-zero id to onNotificationReceivedStatic, which delivers it to native code on the
 * UI thread.
 */
package com.fenrivex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LLNotificationsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int notificationID = intent.getIntExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ID, 0);
		if(notificationID!=0)
		{
			Log.d(TAG, "Local notification: on receive notification foreground or on press notification background"+notificationID+" \""+intent.getStringExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_TITLE)+"\"");			
			LLLocalNotificationsManager.onNotificationReceivedStatic(notificationID);
		}
	}

	static final String TAG = "fenrivex::LLNotificationsAlarmReceiver.java";
}
