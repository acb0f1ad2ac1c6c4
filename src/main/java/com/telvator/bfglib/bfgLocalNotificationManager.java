package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

/** This class facilitates the scheduling of local device notifications and the operation of developer-provided
 * code when a scheduled notification is tapped by the player.  When a scheduled notification is tapped by the player, a
 * PendingIntent can be specified to start an Activity within the application, allowing the developer to treat this
 * "invocation" of the application in any manner deemed appropriate by the developer.
 * <p>
 * Scheduled alarms are delivered to NotificationAlarmBroadcastReceiver, which needs to be declared as a receiver in the
 * AndroidManifest.xml file.
 */
public class bfgLocalNotificationManager
{
	/**
	 * With a null working context this returns early, leaving the package name null;
	 * processAlarmIntent then skips every alarm.
	 */
	private bfgLocalNotificationManager(Context context) {
		bfgManager.setWorkingContext(context);
		if (bfgManager.getWorkingContext() == null) {
			bfgLog.e(TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
			return;
		}

		//Cache the package name of this app, to be used to tag the URI associated with scheduled notification Intents
		mApplicationPackageName = bfgManager.getWorkingContext().getPackageName();

		//Intialize the bfgSettings singleton for accessing/updating this library's file used to store ID sequence number and set of existing notifications
		bfgSettings.initializeWithContext(context);
		
		//Get the stored id sequence and notification set, initializing if necessary
		mLocalNotificationSequenceId = bfgSettings.getLong("local_notification_sequence_id", -1); //Start with -1 and decrement
		// On first run no set is stored, so an empty one is created and written back.
		mLocalNotificationSet = bfgSettings.getDictionaryArray("local_notification_set", null);
		if (mLocalNotificationSet == null)
		{
			mLocalNotificationSet = new Vector<Hashtable<String, Object>>();
			bfgSettings.set("local_notification_set", mLocalNotificationSet);
		}
	}

	/* Static Members. */
	protected static final String TAG = bfgLocalNotificationManager.class.getSimpleName();

	private static final String ALARM_INTENT_ATTRIBUTE_NOTIFICATION = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";

	private static final String NOTIFICATION_ATTRIBUTE_ID = "NOTIFICATION_ATTRIBUTE_ID";
	private static final String NOTIFICATION_ATTRIBUTE_TITLE = "NOTIFICATION_ATTRIBUTE_TITLE";
	private static final String NOTIFICATION_ATTRIBUTE_CONTENT = "NOTIFICATION_ATTRIBUTE_CONTENT";
	private static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
	private static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
	private static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
	private static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";

	/**
	 * The shared instance for this singleton class.
	 */
	private static bfgLocalNotificationManager sSharedInstance = null;

	/**
	 * Gateway that blocks access to the shared instance until initialization has completed.
	 */
	private static final Gateway sGateway = new Gateway(TAG);


	/* Protected Members. */

	/*
	 * Id for the next generated notification.
	 */
	protected long mLocalNotificationSequenceId = -1;

	/**
	 * The set of local device notifications that have not yet been posted.
	 */
	protected Vector<Hashtable<String, Object>> mLocalNotificationSet = null;

	/**
	 * The package name of this application, used to tag the URI associated with scheduled notification Intents.
	 */
	protected String mApplicationPackageName;


	/* Public Methods. */

	/**
	 * Gets the shared instance of this class, blocking until this class has been successfully initialized.
	 *
	 * @return the shared instance of this class
	 */
	public static bfgLocalNotificationManager sharedInstance()
	{
		sGateway.waitUntilOpen();
		return sSharedInstance;
	}


	/**
	 * Initializes the singleton instance with the specified context.
	 *
	 * @param context a valid <code>Context</code> -- must not be <code>null</code>
	 * @return <code>true</code> if successful, or <code>false</code> if unsuccessful
	 */
	public static boolean initializeWithContext(Context context)
	{
		final String METHOD_NAME = "initialize";

		bfgLog.debug(TAG, "STARTUP: initialize called");

		// Fast path without taking the lock; the check is repeated inside the synchronized block.
		if (sSharedInstance != null)
		{
			bfgLog.w(TAG, "STARTUP: Skipping " + TAG + " initialization: Already initialized.");

			// Already initialized.
			return true;
		}

		if (!bfgAssert.isNotNull(context, "Skipping " + TAG + " initialization: Non-null context argument required."))
		{
			bfgLog.w(TAG, "STARTUP: " + METHOD_NAME + " skipped - null context");
			return false;
		}

		synchronized (bfgLocalNotificationManager.class)
		{
			// Checked again under the lock, so two threads that both passed the first check create
			// only one instance.
			if (sSharedInstance == null)
			{
				// Create the shared instance and open the gateway.
				sSharedInstance = new bfgLocalNotificationManager(context);
				bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
				bfgLog.debug(TAG, "STARTUP: " + METHOD_NAME + " completed");

				// The gateway opens only after the instance is built, so sharedInstance() callers
				// never get a half-made object.
				sGateway.open();
			}
			else
			{
				bfgLog.w(TAG, "STARTUP: " + METHOD_NAME + " completed - did not open gateway - already initialized");
			}

			return true;
		}
	}


	/**
	 * Submits a notification through bfgNotification.  The Intent passed to this method is marked as opened from a
	 * local notification and is used to start an Activity when the notification is tapped.
	 *
	 * @param notificationTitle String containing title of notification
	 * @param notificationContent String containing the body content of the notification
	 * @param iconResourceId int value stored as the icon resource id of the notification
	 * @param notificationId int ID of the notification
	 * @param notificationIntentToOpen Intent to start when user interaction is triggered within a posted system-level notification
	 * @param autoCancelOnTap whether the notification is dismissed when tapped
	 */
	protected void submitNotificationInternal(final String notificationTitle, final String notificationContent, final int iconResourceId,
											  final int notificationId, final Intent notificationIntentToOpen, final boolean autoCancelOnTap)

	{

		final Context context = bfgManager.getWorkingContext();

		PendingIntent notificationPendingIntent = null;
		if (notificationIntentToOpen != null) { // if this is null, then the notification will do nothing on tap.
			notificationIntentToOpen.putExtra("openedFromLocal", true);
			// requestCode is the notification id, so notifications with different ids keep their
			// own PendingIntent and extras even when their Intents differ only in extras. The
			// "openedFromLocal" extra lets the started Activity tell it was opened from a local
			// notification.
			notificationPendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntentToOpen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}


        bfgNotification.submitNotification(context,notificationId, notificationTitle,notificationContent,bfgViewUtil.getNotificationSmallIconId(context),
        		iconResourceId,null,null,null,notificationPendingIntent,autoCancelOnTap);
	}



	/**
	 * Produces the alarm PendingIntent for a bfgLocalNotification's id.
	 *
	 * @param id the id of the notification
	 * @param flags Flags that will be passed to the getBroadcast call, in addition to FLAG_UPDATE_CURRENT.
	 * @return the associated PendingIntent
	 */
	protected PendingIntent getPendingIntentFromId(long id, int flags)
	{
		String notificationIdStr = Long.toString(id);

		Uri.Builder uriBuilder = new Uri.Builder();
		// The package name is the authority so processAlarmIntent can reject alarm Intents that do
		// not carry this app's package.
		uriBuilder.scheme("https").authority(mApplicationPackageName).appendPath(notificationIdStr);

		Intent alarmIntent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
		alarmIntent.setData(uriBuilder.build());
		return PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, alarmIntent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
	}


	/**
	 * Sets the Android system alarm for the specified local notification.
	 * @param notification Dictionary containing key-value pairs describing a local device notification.
	 */
	protected void setNotificationAlarm(Hashtable<String, Object> notification)
	{
		if (notification == null)
		{
			bfgLog.d(TAG, "setNotificationAlarm was called with a null argument");
			return;
		}

		// Entries must hold an id and a time stored as numbers, as scheduleNotification puts them;
		// a missing key throws here.
		long id = ((Number) notification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
		long epochTimeInMilliseconds = ((Number) notification.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();

		PendingIntent pendingAlarmIntent = getPendingIntentFromId(id, PendingIntent.FLAG_MUTABLE);

		AlarmManager am = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
		// RTC is wall-clock time and does not wake the device; a time already past fires right
		// away. Setting an equal PendingIntent again replaces the earlier alarm rather than adding
		// a second one.
		am.set(AlarmManager.RTC, epochTimeInMilliseconds, pendingAlarmIntent);
	}


	/**
	 * Sets the Android system alarm for all known local device notifications.
	 */
	protected void setAllNotificationAlarms()
	{
		if (mLocalNotificationSet != null)
		{
			for (Hashtable<String, Object> notification : mLocalNotificationSet)
			{
				if (notification != null)
				{
					// Because each id maps to one PendingIntent, calling this again re-registers
					// alarms without duplicating them.
					setNotificationAlarm(notification);
				}
			}
		}
	}


	/**
	 * Retrieves the persisted local device notification with the specified unique id.
	 * @param id The unique id for the notification to be retrieved.
	 * @return If found, returns a Dictionary containing key-value pairs associated with the local device notification.  If the notification was not found, returns null.
	 */
	protected Hashtable<String, Object> findNotification(long id)
	{
		Hashtable<String, Object> notificationToReturn = null;

		if (mLocalNotificationSet == null)
		{
			bfgLog.d(TAG, "findNotification skipping notification search: mLocalNotificationSet is null");
		}
		else
		{
			for (Hashtable<String, Object> currentNotification : mLocalNotificationSet)
			{
				if (currentNotification != null)
				{
					// Every non-null entry must carry an id; the scan is linear and stops at the
					// first match.
					if (id == ((Number) currentNotification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue())
					{
						//We have found the notification that corresponds to the id
						notificationToReturn = currentNotification;
						break;
					}
				}
			}
		}

		return notificationToReturn;
	}


	/**
	 * Processes an alarm-executed Intent.  Posts the corresponding system notification to the user's notification bar, and removes the notification from the list of notifications that have not yet been posted.
	 * @param timeIntent The Intent passed to this application from the operating system alarm.
	 */
	protected void processAlarmIntent(Intent timeIntent)
	{
		Uri timeIntentUri = timeIntent.getData();
		String alarmIntentAuthority = timeIntentUri.getAuthority();
		// A null authority never matches, so such Intents are skipped as well.
		if ((mApplicationPackageName == null) || (!mApplicationPackageName.equalsIgnoreCase(alarmIntentAuthority)))
		{
			bfgLog.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
		}
		else
		{
			// The path is "/<id>", so dropping the first character leaves just the id, e.g. "/-3"
			// becomes "-3".
			String alarmIntentPath = timeIntentUri.getPath().substring(1);
			long decodedNotificationId = Long.parseLong(alarmIntentPath);

			Hashtable<String, Object> notification = findNotification(decodedNotificationId);
			if (notification == null)
			{
				bfgLog.d(TAG, "processAlarmIntent failed to find matching notification.");
			}
			else
			{
				String title = (String) notification.get(NOTIFICATION_ATTRIBUTE_TITLE);
				String content = (String) notification.get(NOTIFICATION_ATTRIBUTE_CONTENT);
				// These unboxing casts rely on the value types that scheduleNotification stores.
				int icon = (Integer) notification.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID);
				String uriEncodedIntent = (String) notification.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
				boolean autoCancelOnTap = (Boolean) notification.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL);

				// Without a stored developer intent, the alarm intent itself is used
				Intent inner_intent = timeIntent;
				// An empty string means no Intent was given at schedule time, so the alarm Intent
				// is used as-is; if parsing fails, a null Intent makes the notification do nothing
				// on tap.
				if (!uriEncodedIntent.equalsIgnoreCase(""))
				{
					try
					{
						inner_intent = Intent.parseUri(uriEncodedIntent, 0);

					}
					catch (URISyntaxException e)
					{
						inner_intent = null;
						bfgLog.d(TAG, "Error parsing string representation of developer-provided notification intent");
					}

				}
				// The posted notification id is the stored id read as an int, so it has to fit in
				// int range; cancelNotification casts the same id to int to remove the posted
				// notification.
				submitNotificationInternal(title, content, icon, Integer.parseInt(alarmIntentPath), inner_intent, autoCancelOnTap);
				// Removed only after posting, so a notification whose posting throws stays in the
				// set.
				mLocalNotificationSet.remove(notification);
				bfgSettings.set("local_notification_set", mLocalNotificationSet);
			}
		}
	}


	/**
	 * Cancels a scheduled local device notification that has not been posted, and removes it from the notification bar.
	 * @param id The id of the notification to be canceled.
	 */
	public void cancelNotification(long id)
	{
		// The order covers both states: the pending alarm and its stored entry go first, then any
		// notification already in the bar. Cancelling an id that was never scheduled does nothing.
		PendingIntent pendingAlarmIntent = getPendingIntentFromId(id, PendingIntent.FLAG_MUTABLE);

		AlarmManager am = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingAlarmIntent);

		Hashtable<String, Object> notification = findNotification(id);
		if (notification != null)
		{
			mLocalNotificationSet.remove(notification);
			bfgSettings.set("local_notification_set", mLocalNotificationSet);
		}

		NotificationManager nm = (NotificationManager) bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The long id is narrowed to int, the same way the id posted in processAlarmIntent is
		// read.
		nm.cancel((int)id);
	}



	/**
	 * Schedules an instruction within this application to be taken when the specified date/time occurs.  The notification will be cancelled if the same
	 * id was assigned to a previous notification that was scheduled.
	 * @param notificationTitle Title of notification.
	 * @param notificationContent Body content of the notification.
	 * @param notificationId Value stored as the icon resource id of this notification.
	 * @param uniqueNotificationId Identifier to associate with this notification.  Identifiers should be unique within each application.  The developer is responsible for ensuring this.
	 * @param notificationIntentToOpen Instruction to execute when the operating system's time-scheduler triggers.
	 * @param epochTimeInMilliseconds Date/Time at which the operating system should notify this application.  Specified as the number of milliseconds since January 1, 1970, 00:00:00 GMT.
	 * @param autoCancelOnTap Whether the posted notification is dismissed when tapped.
	 * @return The uniqueNotificationId.
	 */
	public long scheduleNotification(String notificationTitle, String notificationContent, int notificationId, long uniqueNotificationId, Intent notificationIntentToOpen, long epochTimeInMilliseconds, boolean autoCancelOnTap)
	{
		//First cancel any pre-existing notification with this same uniqueNotificationId, to prevent collisions between two scheduled notifications that have the same id
		cancelNotification(uniqueNotificationId);

		String uriRepresentationOfIntentString = "";
		if (notificationIntentToOpen != null)
		{
			uriRepresentationOfIntentString = notificationIntentToOpen.toUri(0);
		}

		Hashtable<String, Object> localNotification = new Hashtable<String, Object>();
		localNotification.put(NOTIFICATION_ATTRIBUTE_ID, uniqueNotificationId);
		localNotification.put(NOTIFICATION_ATTRIBUTE_TITLE, notificationTitle);
		localNotification.put(NOTIFICATION_ATTRIBUTE_CONTENT, notificationContent);
		localNotification.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, notificationId);
		localNotification.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, uriRepresentationOfIntentString);
		localNotification.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, epochTimeInMilliseconds);
		localNotification.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autoCancelOnTap);

		mLocalNotificationSet.add(localNotification);
		bfgSettings.set("local_notification_set", mLocalNotificationSet);

		setNotificationAlarm(localNotification);

		return uniqueNotificationId;
	}


	/**
	 * Schedules an instruction within this application to be taken when the specified date/time occurs.  This manager
	 * assigns the next id of its decreasing, persisted sequence to the notification.
	 * @param notificationTitle Title of notification.
	 * @param notificationContent Body content of the notification.
	 * @param notificationId Value stored as the icon resource id of this notification.
	 * @param notificationIntentToOpen Instruction to execute when the operating system's time-scheduler triggers.
	 * @param epochTimeInMilliseconds Date/Time at which the operating system should notify this application.  Specified as the number of milliseconds since January 1, 1970, 00:00:00 GMT.
	 * @param autoCancelOnTap Whether the posted notification is dismissed when tapped.
	 * @return The unique identifier assigned to the notification.
	 */
	public long scheduleNotification(String notificationTitle, String notificationContent, int notificationId, Intent notificationIntentToOpen, long epochTimeInMilliseconds, boolean autoCancelOnTap)
	{
		// Automatic ids count down from -1: the first call returns -1 and stores -2. The new value
		// is stored before scheduling, so a restart does not hand out the same id twice.
		long uniqueNotificationId = mLocalNotificationSequenceId;
		mLocalNotificationSequenceId--;
		bfgSettings.set("local_notification_sequence_id", mLocalNotificationSequenceId);

		return scheduleNotification(notificationTitle, notificationContent, notificationId, uniqueNotificationId, notificationIntentToOpen, epochTimeInMilliseconds, autoCancelOnTap);
	}

}
