/*
 * Schedules delayed local notifications through the alarm service and receives them back as
 * broadcasts. schedule takes an id from a counter that wraps at 32 and registers a broadcast
 * PendingIntent keyed by that id. The intent carries the tag, message, sound, vibrate and icon
 * extras, and the id and tag pair goes into a static list so cancel can find the alarm by tag.
 * When the alarm fires, onReceive hands the tag to the game thread if the activity is active.
 * Otherwise it builds launch and dismiss intents and asks NotificationShower to post a system
 * notification. cancelAll cancels every id slot and clears both the schedule list and the shown
 * notifications.
 */
package com.evriren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class LocalNotification extends BroadcastReceiver
{
	/**
	 * Ids cycle through 0..31, so a 33rd schedule call reuses id 0 and its alarm replaces the one
	 * already set for that id.
	 */
	private static final int MAX_SCHEDULED_NOTIFICATIONS = 32;
	
	/**
	 * Each suffix is appended to the package name to form a broadcast action, and onReceive
	 * matches against the same concatenation.
	 */
	private static String SHOW_NOTIFICATION_ACTION    = ".LOCAL_NOTIFICATION";
	private static String DISMISS_NOTIFICATION_ACTION = ".DISMISS_LOCAL_NOTIFICATION";
	
	/**
	 * Next id to hand out; it is read and advanced only by getNewNotificationId.
	 */
	private static int msNotificationIdCounter = 0;
	
	/**
	 * Alarms by id and tag: schedule adds entries, cancel removes them by tag and cancelAll clears
	 * them; nothing here removes an entry when its alarm fires.
	 */
	private static ArrayList<ScheduledNotification> msScheduledNotifications = new ArrayList<ScheduledNotification>();
	
	static class ScheduledNotification
	{
		int id;
		int tag;
	
		ScheduledNotification(int id, int tag)
		{
			this.id  = id;
			this.tag = tag;
		}
	}

	/**
	 * Resets the counter to 0 once it reaches 32 and then post-increments, so calls return 0, 1,
	 * ..., 31, 0; the 33rd call returns 0 and leaves the counter at 1.
	 */
	private static int getNewNotificationId()
	{
		if (msNotificationIdCounter >= MAX_SCHEDULED_NOTIFICATIONS)
		{
			msNotificationIdCounter = 0;
		}
		
		return msNotificationIdCounter++;
	}
	
	/**
	 * Returns false and schedules nothing when no activity exists; delaySeconds is counted from
	 * the current wall-clock time.
	 */
	public static boolean schedule(String message, int delaySeconds, int tag, boolean withSound, boolean withVibrate, String icon)
	{
		AMTActivity act = AMTActivity.get();
		
		if (act != null)
		{
			int id = getNewNotificationId();			
			
			Context context = act.getApplicationContext();
			
			Intent notificationIntent = new Intent(act.getPackageName() + SHOW_NOTIFICATION_ACTION);
			notificationIntent.putExtra("tag",       tag);
			notificationIntent.putExtra("message",   message);
			notificationIntent.putExtra("withSound", withSound);
			notificationIntent.putExtra("withVibrate", withVibrate);
			notificationIntent.putExtra("icon",     icon);
			
			// The request code id keeps PendingIntents with the same action apart;
			// FLAG_UPDATE_CURRENT overwrites the extras if one with this id already exists.
			PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Calendar cal = Calendar.getInstance();
			// For example, if it is now 12:00:00 and the delay is 90, the alarm time becomes
			// 12:01:30.
			cal.add(Calendar.SECOND, delaySeconds);
			
	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), contentIntent);
			
			msScheduledNotifications.add(new ScheduledNotification(id, tag));
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Rebuilds a PendingIntent that matches one made by schedule, with the same action and request
	 * code; extras take no part in matching, so AlarmManager.cancel finds that alarm. Failures are
	 * logged and not rethrown.
	 */
	private static void _cancelNotificationIntentByNotificationId(int id)
	{
		AMTActivity act = AMTActivity.get();
		
		if (act != null)
		{
			Context context = act.getApplicationContext();
			
			Intent notificationIntent = new Intent(act.getPackageName() + SHOW_NOTIFICATION_ACTION);
			PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        
	        try
	        {
	        	am.cancel(contentIntent);
	        }
	        catch (Exception e)
	        {
	        	AMTActivity.log("LocalNotificationReceiver", "Cancel fail, error was occured: " + e.getMessage() );
	        	e.printStackTrace();
	        }
		}
	}
	
	/**
	 * Cancels every recorded alarm with a matching tag, duplicates included. iterator.remove
	 * allows removal during the loop without a ConcurrentModificationException. Does nothing when
	 * no activity exists.
	 */
	public static void cancel(int tag)
	{
		AMTActivity act = AMTActivity.get();
		
		if (act != null)
		{
			Iterator<ScheduledNotification> it = msScheduledNotifications.iterator();
		
			while (it.hasNext())
			{
				ScheduledNotification n = it.next();
				if (n.tag == tag)
				{
					_cancelNotificationIntentByNotificationId(n.id);
					it.remove();
				}
			}
		}
	}
	
	public static void cancelAll()
	{
		AMTActivity act = AMTActivity.get();
		
		if (act != null)
		{
			Context context = act.getApplicationContext();
			
			// Cancels every possible id slot, not only the recorded ones, because
			// getNewNotificationId never hands out an id above 31.
			for (int id = 0; id < MAX_SCHEDULED_NOTIFICATIONS; id++)
				_cancelNotificationIntentByNotificationId(id);
			
			msScheduledNotifications.clear();
			
			NotificationShower.removeAllShown(context);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any exception, such as a missing extras bundle, is logged and swallowed so the broadcast
		// never crashes the process.
		try
		{
			String action = intent.getAction();
		
			if (action.equals(context.getPackageName() + SHOW_NOTIFICATION_ACTION))
			{
				final int tag = intent.getExtras().getInt("tag");
				final String message = intent.getExtras().getString("message");
				boolean withSound = intent.getExtras().getBoolean("withSound");
				boolean withVibrate = intent.getExtras().getBoolean("withVibrate");
				String icon = intent.getExtras().getString("icon");
				
				final AMTActivity act = AMTActivity.get();
				// A running, active game gets the tag directly and no system notification is
				// posted.
				if (act != null && act.isActive())
				{
					act.runInGameThread(new Runnable() 
					{
						public void run() 
						{
							AMTRoot.onReceiveLocalNotification(tag);
						}
					});				
				}
				else
				{
					// The launch intent carries the tag as "localNotificationTag". With request
					// code 0 and FLAG_UPDATE_CURRENT, each new notification overwrites the extras
					// of the previous one, so a tap delivers the latest tag.
					Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					notificationIntent.setAction(Intent.ACTION_MAIN);
					notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.putExtra("localNotificationTag", tag);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					// Swiping the notification away sends this broadcast back to this receiver,
					// which clears the stacked message list.
					Intent deleteIntent = new Intent(context.getPackageName() + DISMISS_NOTIFICATION_ACTION);
					PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										
					// For example, withSound true and withVibrate false gives DEFAULT_LIGHTS |
					// DEFAULT_SOUND.
					int notificationFlags = Notification.DEFAULT_LIGHTS;
					
					if (withSound)
					{
						notificationFlags |= Notification.DEFAULT_SOUND;
					}
					
					if (withVibrate)
					{
						notificationFlags |= Notification.DEFAULT_VIBRATE;
					}
					
					NotificationShower.show(context, contentIntent, pendingDeleteIntent, notificationFlags, tag, message, icon);	
				}
			}
			else if (action.equals(context.getPackageName() + DISMISS_NOTIFICATION_ACTION))
			{
				NotificationShower.onNotificationDismissed();
			}
		}
		catch (Exception e)
		{
			AMTActivity.log("LocalNotificationReceiver", "Error was occured: " + e.getMessage() );
			e.printStackTrace();
		}
	}
}
