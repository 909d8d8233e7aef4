/*
 * Handles C2DM/GCM push registration and delivery through broadcast intents. register and
 * unregister send service intents, made explicit from API 21 by resolving the Google Play services
 * registrar, and register stores the native callback in a static field. The registration reply
 * arrives in onReceive; a success stores the id in shared preferences, and success or the error
 * string is posted to the game thread. An incoming message goes straight to the game when the
 * activity is active, otherwise into a system notification whose dismissal comes back here through
 * a package-scoped broadcast action.
 */
package com.evriren;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class C2DMReceiver extends BroadcastReceiver
{
	/**
	 * Appended to the package name, so the dismissal action is specific to this app.
	 */
	private static String DISMISS_NOTIFICATION_ACTION = ".DISMISS_PUSH_NOTIFICATION";

	private static String KEY = "c2dmPref";
	private static String REGISTRATION_KEY = "registrationKey";

	/**
	 * Saved by register and used once by the registration reply, which resets it to 0; a later
	 * reply reports with address 0.
	 */
	private static int msCompleteCallbackAddress = 0;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		} else if (intent.getAction().equals(context.getPackageName() +
											 DISMISS_NOTIFICATION_ACTION)) {
			handleNotificationDismissal(context, intent);
		}
	}

	public void handleRegistration(Context context, Intent intent)
	{
		String registration = intent.getStringExtra("registration_id");
		// An error extra takes priority over any registration id in the same intent.
		if (intent.getStringExtra("error") != null)
		{
			String error = intent.getStringExtra("error");

			// The error names are logged only in debug builds; the raw string is forwarded to the
			// game either way.
			if (AMTActivity.isDebug()) {
				AMTActivity.log("c2dm", "registration failed");
				if (error.equals("SERVICE_NOT_AVAILABLE")) {

					AMTActivity.log("c2dm", "SERVICE_NOT_AVAILABLE");

				} else if (error.equals("ACCOUNT_MISSING")) {

					AMTActivity.log("c2dm", "ACCOUNT_MISSING");

				} else if (error.equals("AUTHENTICATION_FAILED")) {

					AMTActivity.log("c2dm", "AUTHENTICATION_FAILED");

				} else if (error.equals("TOO_MANY_REGISTRATIONS")) {

					AMTActivity.log("c2dm", "TOO_MANY_REGISTRATIONS");

				} else if (error.equals("INVALID_SENDER")) {

					AMTActivity.log("c2dm", "INVALID_SENDER");

				} else if (error.equals("PHONE_REGISTRATION_ERROR")) {

					AMTActivity.log("c2dm", "PHONE_REGISTRATION_ERROR");

				}
			}

			final AMTActivity activity = AMTActivity.get();
			// Without an activity the callback is neither called nor cleared.
			if (activity != null) {
				final int completeAddress = msCompleteCallbackAddress;

				msCompleteCallbackAddress = 0;

				activity.runInGameThread(new Runnable()
				{
					public void run()
					{
						AMTRoot.onRegisterPushNotification(false, error, completeAddress);
					}
				});
			}
		}
		else if (intent.getStringExtra("unregistered") != null)
		{
			AMTActivity.log("c2dm", "unregistered");
		}
		else if (registration != null)
		{
			AMTActivity.log("c2dm", registration);

			SharedPreferences.Editor editor =
				context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
			editor.putString(REGISTRATION_KEY, registration);
			// commit writes synchronously, so the id is stored even when no activity is running to
			// receive it.
			editor.commit();

			final AMTActivity activity = AMTActivity.get();
			if (activity != null) {
				final int completeAddress = msCompleteCallbackAddress;

				msCompleteCallbackAddress = 0;

				activity.runInGameThread(new Runnable()
				{
					public void run()
					{
						AMTRoot.onRegisterPushNotification(true, registration, completeAddress);
					}
				});
			}
		}
	}

	public void handleMessage(Context context, Intent intent)
	{
		final AMTActivity activity = AMTActivity.get();
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			// Only the "alert" extra is read; a message without it is logged and dropped.
			final String message = intent.getExtras().getString("alert");
			if (message != null) {
				AMTActivity.log("c2dm", "!!!!!handleMessage: message is " + message);

				// An active game receives the text directly; otherwise the user is shown a
				// notification.
				if (activity != null && activity.isActive()) {
					activity.runInGameThread(new Runnable()
					{
						public void run()
						{
							AMTRoot.onReceivePushNotification(message);
						}
					});
				}
				else {
					PackageManager pm = context.getPackageManager();
					Intent notificationIntent = pm.getLaunchIntentForPackage(
						context.getPackageName());

					notificationIntent.setAction("android.intent.action.MAIN");
					notificationIntent.addCategory("android.intent.category.LAUNCHER");
					// CLEAR_TOP with SINGLE_TOP brings back an existing activity instance when the
					// notification is tapped, instead of stacking a new one.
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
												Intent.FLAG_ACTIVITY_SINGLE_TOP);

					PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, 0);

					Intent dismissIntent = new Intent(context.getPackageName() +
													  DISMISS_NOTIFICATION_ACTION);
					// Dismissing the notification broadcasts the package-specific action, which
					// onReceive routes to handleNotificationDismissal.
					PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(
						context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					NotificationShower.show(context, contentIntent, pendingDeleteIntent, Notification.DEFAULT_LIGHTS, 0,
											message, "");
				}
			} else {

				AMTActivity.log("c2dm", "handleMessage: null message");

			}
		}
	}

	public void handleNotificationDismissal(Context context, Intent intent)
	{
		NotificationShower.onNotificationDismissed();
	}

	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent)
	{
		// Retrieve all services that can match the given intent
		PackageManager pm = context.getPackageManager();
		// From API 21 startService rejects implicit intents, so register and unregister resolve
		// the registrar through this method.
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

		// No matching services
		if (resolveInfo == null || resolveInfo.size() == 0)
		{
			return null;
		}

		// create explicit intent, default as null
		Intent explicitIntent = null;

		// Get component info and create ComponentName
		for (int i = 0; i < resolveInfo.size(); i++)
		{
			ResolveInfo serviceInfo = resolveInfo.get(i);
			String packageName = serviceInfo.serviceInfo.packageName;
			String className = serviceInfo.serviceInfo.name;
			// Only the Google Play services implementation is used
			if (packageName.equals("com.google.android.gms"))
			{
				// The first match from Google Play services wins; if none matches, explicitIntent
				// stays null and that is returned.
				ComponentName component = new ComponentName(packageName, className);

				// Create a new intent. Use the old one for extras and such reuse
				explicitIntent = new Intent(implicitIntent);

				// Set the component to be explicit
				explicitIntent.setComponent(component);

				// return explicit intent
				return explicitIntent;
			}
		}

		// return built explicit intent, default to null
		return explicitIntent;
	}

	public static void register(Context context, final int completeCallback)
	{
		// Used only when no activity is running; otherwise the activity supplies the sender id.
		String sender = "push-sender@mail.example";
		final AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			sender = activity.getGCMSenderID();
		}

		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// On older versions the implicit intent is sent as it is.
		if (Build.VERSION.SDK_INT >= 21) {
			registrationIntent = createExplicitFromImplicitIntent(context, registrationIntent);
		}

		if (registrationIntent != null) {
			// Sets the completion callback, to be called when registration completes
			msCompleteCallbackAddress = completeCallback;

			// Sets an intent to pass the package name to the c2dm registering
			// client.
			registrationIntent.putExtra("app", createAppPendingIntent(context));

			registrationIntent.putExtra("sender", sender);

			context.startService(registrationIntent);
		} else {
			// With no registrar found, the game is told registration failed, with an empty error
			// string.
			msCompleteCallbackAddress = 0;
			// No registration service found; report failure to the game, if one is running
			if (activity != null) {
				activity.runInGameThread(new Runnable()
				{
					public void run()
					{
						AMTRoot.onRegisterPushNotification(false, "", completeCallback);
					}
				});
			}
		}
	}

	public static void unregister(Context context)
	{
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		// As in register, the service intent must be explicit from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			unregIntent = createExplicitFromImplicitIntent(context, unregIntent);
		}
		if (unregIntent != null) {
			unregIntent.putExtra("app", createAppPendingIntent(context));
			context.startService(unregIntent);
		}
	}

	private static PendingIntent createAppPendingIntent(Context context)
	{
		// A PendingIntent identifies the package that created it, so this empty broadcast intent
		// serves as the "app" extra in register and unregister.
		Intent appIntent = new Intent();
		appIntent.setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, 0, appIntent, 0);
	}
}
