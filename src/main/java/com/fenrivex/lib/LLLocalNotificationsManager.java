/*
 * Schedules local notifications with AlarmManager, cancels them and reports received or tapped
 * notifications to native code. registerNotification builds an alarm intent for
 * LLNotificationsAlarmReceiver carrying the id, title, text, icon and an intent that reopens
 * mContextClass. The PendingIntent uses the id as its request code, so the cancel paths rebuild a
 * matching one. Foreground alarms reach onNotificationReceivedStatic through the
 * LLNotificationsReceiver registered here, and taps reach it through the launch intent read by the
 * constructor or onNewIntent. The static entry points go through sInstance, set by the constructor
 * and cleared by onDestroy, and the received paths cast the context to Activity.
 */
package com.fenrivex.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Calendar;

@SuppressLint ("InlinedApi")
public class LLLocalNotificationsManager {
	
	static final String TAG = "fenrivex::LLLocalNotificationsManager.java";

	// Extra keys shared by all four classes; an id of 0 means "no notification" everywhere.
	static final String KEY_NOTIFICATION_ID 	= "LID_KEY_NOTIFICATION_ID";
	static final String KEY_NOTIFICATION_INTENT = "LID_KEY_NOTIFICATION_INTENT";
	static final String KEY_NOTIFICATION_TITLE 	= "LID_KEY_NOTIFICATION_TITLE";
	static final String KEY_NOTIFICATION_TEXT 	= "LID_KEY_NOTIFICATION_TEXT";
	static final String KEY_NOTIFICATION_ICON 	= "LID_KEY_NOTIFICATION_ICON";
		
	LLNotificationsReceiver mNotificationReceiver = null;

	// The runnable posted to the UI thread reads this field when it runs, not the id it had at
	// posting time.
	private int 			      mTheLatestNotificationID;
	private Context 			  mContext;
	// The activity class that a tapped notification reopens.
	private Class<?> 			  mContextClass;
	int 						  mIcon ; 
	private static LLLocalNotificationsManager sInstance = null;

	
	// The context must be an Activity, because the received paths cast it to one. The constructor
	// registers the foreground receiver, calls native onCreate, and then checks whether the app
	// was launched by tapping a notification.
	public LLLocalNotificationsManager(Context context, Class<?> contextClass, int pIcon, Intent currentIntent)
	{
		
		sInstance = this;
		
		Log.d(TAG, "Local notification: create" );

		mTheLatestNotificationID = 0;
		
		mContext = context;
		mContextClass = contextClass;
		mIcon = pIcon;
		mNotificationReceiver = new LLNotificationsReceiver();
		// Alarms that fire while the app is in the foreground arrive with this action.
		mContext.registerReceiver(mNotificationReceiver, new IntentFilter(LLNotificationsAlarmReceiver.INTENT_FILTER_TAG));
	
		// Native onCreate runs before any notification id from the launch intent is delivered to
		// native code.
		onCreate();
	
		// The default of 0 means the app was launched normally.
		int notificationID = currentIntent.getIntExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ID, 0);
		if(notificationID!=0)
		{
			Log.d(TAG, "Local notification: LLLocalNotificationsManager()  " + notificationID );
			onNotificationReceivedStatic(notificationID);			
		}
		else
		{
			Log.d(TAG, "Local notification: LLLocalNotificationsManager() -----" );			
		}
	}
	
	
	// Handles a tap that brings an already running activity forward; intents without a
	// notification id are ignored.
	public  void onNewIntent(Intent intent)
    {
		int notificationID = intent.getIntExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ID, 0);
		if(notificationID!=0)
		{
			Log.d(TAG, "Local notification: onNewIntent()  " + notificationID );
			onNotificationReceivedStatic(notificationID);
		}
    }
	    
	// Removes every notification this app shows and tells native code to drop the ones it has
	// received.
	public void onResume()
	{
		Log.d(TAG, "Local notification: onResume notificationManager.cancelAll()" );
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE) ;  	  		 
		notificationManager.cancelAll();

		onRemoveReceivedNotifications();	
	}
	
	// Pairs with the registration in the constructor; once sInstance is null, the cancel and
	// register static wrappers do nothing.
	public void onDestroy()
    {
		Log.d(TAG, "Local notification: onDestroy" );
		sInstance = null;
	    
	    mContext.unregisterReceiver (mNotificationReceiver);

    }

	// May run on a receiver thread; the native callback is always posted to the UI thread.
	public static void onNotificationReceivedStatic(int notificationID)
	{
		Log.d(TAG, "Local notification: onNotificationReceivedStatic " + notificationID );

		if(notificationID!=0)
		{
			sInstance.mTheLatestNotificationID=notificationID;
			Activity activity = (Activity) sInstance.mContext;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					onNotificationReceived(sInstance.mTheLatestNotificationID);
				}
			});
		}
	}
	
	public static void cancelAllNotificationsStatic(int[] idsToCancel, int nCountToCancel)
	{
		if (sInstance != null) {
			sInstance.cancelAllNotifications(idsToCancel, nCountToCancel);
		}
	}
	
	// Removes every shown notification, but cancels alarms only for the first nCountToCancel ids,
	// which must not exceed the array length. For example, ids {5,9} with a count of 1 cancel only
	// alarm 5.
	public void cancelAllNotifications(int[] idsToCancel, int nCountToCancel)
	{
		Log.d(TAG, "Local notification:  notificationManager.cancelAll()" );
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE) ;  	  		 
		notificationManager.cancelAll();

		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		
		for ( int i = 0 ; i < nCountToCancel; i++){
			Log.d(TAG, "Local notification:  cancel " + idsToCancel[i]);
			// Matches the intent that registerNotification uses (same receiver class, with the id
			// as request code); extras play no part in PendingIntent matching.
			Intent alarmIntent = new Intent(mContext, LLNotificationsAlarmReceiver.class);
			alarmIntent.putExtra(KEY_NOTIFICATION_ID, idsToCancel[i]);
			
			PendingIntent sender = PendingIntent.getBroadcast(mContext, idsToCancel[i], alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			alarmManager.cancel(sender);
		}
		
	}

	public static void cancelNotificationStatic(int id)
	{
		if(sInstance != null)
			sInstance.cancelNotification(id);
	}
	
	public void cancelNotification(int id)
	{
		// An id of 0 is ignored, since it stands for "no notification".
		if(id!=0)
		{
			Log.d(TAG, "Local notification:  cancelNotification with ID "+id );
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE) ;  	  		 
			notificationManager.cancel(id);
		
			AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(mContext, LLNotificationsAlarmReceiver.class);
			alarmIntent.putExtra(KEY_NOTIFICATION_ID, id);

			PendingIntent sender = PendingIntent.getBroadcast(mContext, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			alarmManager.cancel(sender);
		}
	}

	// Although it is an instance method, it reads and writes sInstance, and it reports the
	// cancellation to native code on the UI thread.
	public void onCancelNotification(int notificationID)
	{
		if(notificationID!=0)
		{
			sInstance.mTheLatestNotificationID=notificationID;
			Activity activity = (Activity) sInstance.mContext;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					onNotificationCanceled(sInstance.mTheLatestNotificationID);
				}
			});
		}
	}
	
	public static void registerNotificationStatic(int id, final String title, final String message,
            final int repeatTimeInSec, final int year, final int month, final int day, final int hour, final int minute, final int second) 
	{
		if(sInstance!= null)
			sInstance.registerNotification(id, title, message, repeatTimeInSec, year, month, day, hour, minute, second);
	}
		
	// month is 1-based and is converted to Calendar's 0-based field (month 3 is stored as 2,
	// MARCH); milliseconds are not set and keep the current time's value.
	public void registerNotification(int id, final String title, final String message,
            final int repeatTimeInSec, final int year, final int month, final int day, final int hour, final int minute, final int second) 
	{
		if(id!=0)
		{			
			Intent alarmIntent = new Intent(mContext, LLNotificationsAlarmReceiver.class);
			
			alarmIntent.putExtra(KEY_NOTIFICATION_ID, id);
	
			//set flag about current activity for handling when it starts
			Intent currentIntent = new Intent(mContext, mContextClass);
			// The reopen intent carries the id so that the constructor or onNewIntent can
			// recognise the tap.
			currentIntent.putExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ID, id);//for understaing when we click on notification
			alarmIntent.putExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_INTENT, currentIntent);
			alarmIntent.putExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ID, id);
			alarmIntent.putExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_TITLE, title);
			alarmIntent.putExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_TEXT, message);
			alarmIntent.putExtra(LLLocalNotificationsManager.KEY_NOTIFICATION_ICON, mIcon);
			
	    	Calendar cal = Calendar.getInstance();
	    	
	    	cal.set(Calendar.MONTH, month-1);
	    	cal.set(Calendar.YEAR, year);
	    	cal.set(Calendar.DAY_OF_MONTH, day);
	    	cal.set(Calendar.HOUR_OF_DAY, hour);
	    	cal.set(Calendar.MINUTE, minute);
	    	cal.set(Calendar.SECOND, second);
	    	
			// The log prints Calendar's 0-based month.
			Log.d(TAG, "Local notification: registerNotification "+id+" \""+title+"\": " +
					""+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)+"   "+
					"" + cal.get(Calendar.DAY_OF_MONTH) + "/" +cal.get(Calendar.MONTH)+"/"+cal.get(Calendar.YEAR)+
					" : "+cal.getTimeInMillis());
	    	
	    	// Because the id is the request code, re-registering an id updates the extras of the
	    	// existing PendingIntent and replaces its alarm.
	    	PendingIntent sender = PendingIntent.getBroadcast(mContext, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);	        
	        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	

	        // One-shot alarms use RTC, which does not wake the device; repeating alarms use
	        // RTC_WAKEUP with the interval in ms, computed as an int, so values above 2147483
	        // seconds overflow.
	        if(repeatTimeInSec==0)
	        	am.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);
	        else
	        	am.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), repeatTimeInSec*1000, sender);
	            
		}
	}
		

	// Implemented in native code; the received and canceled callbacks run on the UI thread.
	private static native void onNotificationReceived(int notificationID);
	private static native void onNotificationCanceled(int notificationID);
	private static native void onCreate();
	private static native void onRemoveReceivedNotifications();
 }
