/*
 * Turns LocalNotification records into repeating AlarmManager alarms that deliver a broadcast to
 * LocalNotificationReceiver, and removes them again. Both schedule and cancel build the same
 * PendingIntent identity: the application context, the notification id's hash code as the request
 * code, and an intent aimed at the receiver. That shared identity lets cancel match the alarm that
 * schedule set. cancelAll reads every stored notification from NotificationDao asynchronously and
 * then cancels each one, so it returns before any alarm has been removed.
 */
package uk.co.daldazo.myvw.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.NotificationDao;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Manager for scheduling and canceling local notifications
 */
public final class LocalNotificationManager implements ILocalNotificationManager<LocalNotification>
{
	// ================================================================================
	// Constants
	// ================================================================================

	public static final String PARAM_NOTIFICATION_ID = "notification_id";

	// ================================================================================
	// Public
	// ================================================================================

	@Override
	public void schedule(LocalNotification localNotification)
	{
		// Without both times there is no start moment, and no event to judge validity by, so the
		// request is dropped silently.
		if (localNotification == null || localNotification.getEventTime() == null
				|| localNotification.getStartTime() == null)
		{
			return;
		}

		final long startAt = localNotification.getStartTime().getTime();
		final long interval = localNotification.getRepeatInterval();
		final Intent intent = getNotificationIntent(localNotification);
		// The hash of the string id becomes the PendingIntent request code; the same id always
		// gives the same code, which is what lets cancel find this alarm.
		final int id = localNotification.getId().hashCode();

		PendingIntent sender = PendingIntent.getBroadcast(VolkswagenApp.getInstance(), id, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager)
				VolkswagenApp.getInstance().getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP works in wall-clock time and wakes the device. If startAt is already in the
		// past, the first broadcast is delivered right away and then repeats every interval
		// milliseconds.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startAt, interval, sender);
	}

	@Override
	public void schedule(List<LocalNotification> localNotifications)
	{
		// A null or empty list does nothing; each item is then passed to the single-item schedule,
		// which skips nulls and items missing a time.
		if (Utils.isNullOrEmpty(localNotifications))
		{
			return;
		}

		for (LocalNotification localNotification : localNotifications)
		{
			schedule(localNotification);
		}
	}

	@Override
	public void cancel(LocalNotification localNotification)
	{
		if (localNotification == null)
		{
			return;
		}

		// Builds the same request code and intent target that schedule used. Intent extras do not
		// count when Android matches a PendingIntent, so only the id hash and the receiver class
		// have to agree.
		final int id = localNotification.getId().hashCode();
		final Intent intent = getNotificationIntent(localNotification);

		PendingIntent sender = PendingIntent.getBroadcast(VolkswagenApp.getInstance(), id, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager)
				VolkswagenApp.getInstance().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	@Override
	public void cancelAll()
	{
		final NotificationDao notificationDao = NotificationDao.getInstance();
		// The query runs asynchronously, and the cancelling happens in the callback once the rows
		// arrive.
		notificationDao.findAll().enqueue(new QueryResultCallback<List<LocalNotification>>()
		{
			@Override
			public void onQueryDone(List<LocalNotification> result)
			{
				if (Utils.isNullOrEmpty(result))
				{
					return;
				}

				for (LocalNotification localNotification : result)
				{
					LocalNotificationManager.this.cancel(localNotification);
				}
			}
		});
	}

	// ================================================================================
	// Private
	// ================================================================================

	/**
	 * Building an intent based on notification
	 *
	 * @param localNotification Local notification object
	 * @return Intent, which is going to be used for scheduling and unscheduling of that notification
	 */
	private Intent getNotificationIntent(LocalNotification localNotification)
	{
		// The extra carries the string id, so the receiver can load the full record from the
		// database when the alarm fires.
		final Intent intent = new Intent(VolkswagenApp.getInstance(), LocalNotificationReceiver.class);
		intent.putExtra(PARAM_NOTIFICATION_ID, localNotification.getId());
		return intent;
	}
}
