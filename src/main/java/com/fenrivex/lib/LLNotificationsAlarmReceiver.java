/*
 * Handles the alarms scheduled by registerNotification. When the app's process is in the
 * foreground, it rebroadcasts the id with the INTENT_FILTER_TAG action to LLNotificationsReceiver
 * and shows no system notification. Otherwise it posts a system notification built from the title,
 * text and icon extras, and tapping it launches the stored activity intent carrying the id.
 */
package com.fenrivex.lib;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

public class LLNotificationsAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {					
			
		// Alarms without a non-zero id are ignored.
		int notificationID = intent.getIntExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ID, 0);
		if(notificationID!=0)
		{
			if(isAppOnForeground(context))
			{					
				Log.d(TAG, "Local notification: onReceive foreground "+notificationID+" \""+intent.getStringExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_TITLE)+"\"");
		
				Intent broadcastIntent = new Intent(INTENT_FILTER_TAG);
				broadcastIntent.putExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ID, notificationID);
				context.sendBroadcast(broadcastIntent);							
			}
			else
			{
				Log.d(TAG, "Local notification: onReceive background "+notificationID+" \""+intent.getStringExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_TITLE)+"\"");
				
				// The activity intent that registerNotification stored; the id is put on it again
				// before wrapping it.
				Intent curIntent = intent.getParcelableExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_INTENT);
				curIntent.putExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ID, notificationID);//for understaing when we click on notification
				// Using notificationID as the request code keeps each notification's tap intent
				// distinct.
				PendingIntent pIntent = PendingIntent.getActivity(context, notificationID, curIntent, 0);

				NotificationCompat.Builder notif = new NotificationCompat.Builder(context)
	 	        		.setContentTitle(intent.getStringExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_TITLE))
	 	        		.setContentText(intent.getStringExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_TEXT))
	 	        		.setSmallIcon(intent.getIntExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ICON, 0))
	 	        		.setContentIntent(pIntent)
	 	        		.setAutoCancel(true)
	 	        		.setLocalOnly(true)
	 	        		.setPriority(NotificationCompat.PRIORITY_DEFAULT);
					 
		        NotificationManager   notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) ;  	  		 

		        // Posting under notificationID lets cancelNotification(id) remove it later.
		        notificationManager.notify( notificationID, notif.build());
		        
			}
		}
	}
	
	/**
	 * Returns true only when a running process named after the package has FOREGROUND importance;
	 * a null process list gives false.
	 */
	private boolean isAppOnForeground(Context context) {
		
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null) {
	        return false;
	    }
	    final String packageName = context.getPackageName();
	    for (RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
	        		&& appProcess.processName.equals(packageName)) {
	            return true;
	        }
        }

	    return false;
	}
	
	static final String TAG = "fenrivex::LLNotificationsAlarmReceiver.java";
	/**
	 * The action of the foreground broadcast, which LLLocalNotificationsManager registers for.
	 */
	static final String INTENT_FILTER_TAG = "com.fenrivex.lib.LLNotificationsAlarmReceiver";
}
