/*
 * Posts the app's single local notification under id 0, stacking the messages received since the
 * last dismissal. Each show appends to a static list. With one entry it shows that message; with
 * more it uses an inbox style listing the newest first, up to five lines, then "..." and a count.
 * Dismissal or removeAllShown clears the list, so the next message starts a fresh notification.
 * Each call also shows a short toast.
 */
package com.evriren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.ArrayList;

public class NotificationShower 
{
	static class ReceivedNotification
	{
		public int tag;
		public String message;

		public ReceivedNotification(int tag, String message)
		{
			this.tag = tag;
			this.message = message;
		}
	}

	/**
	 * Messages behind the posted notification, oldest first.
	 */
	private static ArrayList<ReceivedNotification> msDisplayedNotifications = new ArrayList<ReceivedNotification>();
	private static final String DEFAULT_ICON_NAME = "ic_launcher";

	/**
	 * Falls back to "Unknown" when the package lookup fails.
	 */
	public static String getAppName(Context context)
	{
		final PackageManager lPackageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try
		{
			applicationInfo = lPackageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
		}
		return (String) (applicationInfo != null ? lPackageManager.getApplicationLabel(applicationInfo) : "Unknown");
	}

	public static void removeAllShown(Context context)
	{
		msDisplayedNotifications.clear();
		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.cancelAll();
	}

	public static void onNotificationDismissed()
	{
		msDisplayedNotifications.clear();
	}

	public static void show(Context context, PendingIntent contentIntent, PendingIntent deleteIntent, int notificationFlags, int tag, String message, String icon)
	{
		String iconType = "drawable";
		// An empty icon name selects the launcher icon from mipmap; named icons are looked up as
		// drawable resources.
		if (0 >= icon.length())
		{
			icon = DEFAULT_ICON_NAME;
			iconType = "mipmap";
		}

		msDisplayedNotifications.add(new ReceivedNotification(tag, message));

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(getAppName(context))
				.setDefaults(notificationFlags)
				.setContentIntent(contentIntent)
				.setDeleteIntent(deleteIntent)
				.setAutoCancel(true);

		// The large icon is always the launcher mipmap, whatever icon was passed in.
		Bitmap icon_large = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(DEFAULT_ICON_NAME, "mipmap", context.getPackageName()));
		notificationBuilder.setLargeIcon(icon_large);

		if (msDisplayedNotifications.size() > 1)
		{
			notificationBuilder.setSmallIcon(context.getResources().getIdentifier(icon, iconType, context.getPackageName()));

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(getAppName(context));

			// Trace with seven messages m1..m7: lines m7, m6, m5, m4, m3; at index 5 a space and
			// then "..." are added and the loop breaks. The summary is "m7 m6 m5 m4 m3 ..." and
			// the content info is "7".
			int index = 0;
			String summary = "";
			for (int i = msDisplayedNotifications.size() - 1; i >= 0; i--)
			{
				if (index > 0)
				{
					summary = summary + " ";
				}
				if (index > 4)
				{
					summary = summary + "...";
					inboxStyle.addLine("...");
					break;
				}
				inboxStyle.addLine(msDisplayedNotifications.get(i).message);
				summary = summary + msDisplayedNotifications.get(i).message;
				index++;
			}

			notificationBuilder.setContentText(summary);
			notificationBuilder.setContentInfo(msDisplayedNotifications.size() + "");
			notificationBuilder.setStyle(inboxStyle);
		}
		else
		{
			notificationBuilder.setSmallIcon(context.getResources().getIdentifier(icon, iconType, context.getPackageName()));
			notificationBuilder.setContentText(msDisplayedNotifications.get(0).message);
		}

		Notification summaryNotification = notificationBuilder.build();

		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each show replace the previous notification rather than add one.
		notificationMgr.notify(0, summaryNotification);

		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
