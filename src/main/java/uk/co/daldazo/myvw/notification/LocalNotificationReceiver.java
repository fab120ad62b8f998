/*
 * Receives alarm broadcasts from LocalNotificationManager, loads the matching LocalNotification by
 * id from NotificationDao, and decides in the callback what to do. It shows a system notification,
 * stays silent, or cancels the reminder for good. It only shows a notification when the helper
 * allows display, the notification has not been clicked and the app is in the background. The
 * loaded record is kept in mLocalNotification and the context in mContext, and the display methods
 * read both, so they only work after onReceive has stored the context and the callback has stored
 * the record.
 */
package uk.co.daldazo.myvw.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Date;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.NotificationDao;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.SplashActivity;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Log;

/**
 * Class which acts like receiver for local notifications
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
	// ================================================================================
	// Instance Attributes
	// ================================================================================

	private Context mContext;
	/**
	 * Set by the database callback, then read by displayNotification and buildNotification for the
	 * id, type, message and dates.
	 */
	private LocalNotification mLocalNotification;

	/**
	 * Runs after the asynchronous lookup; a missing row ends the handling here without logging
	 * anything.
	 */
	QueryResultCallback<LocalNotification> mNotificationDbCallback
			= new QueryResultCallback<LocalNotification>()
	{
		@Override
		public void onQueryDone(LocalNotification result)
		{
			mLocalNotification = result;
			if (mLocalNotification == null)
			{
				return;
			}

			if (NotificationUtils.notificationCanBeDisplayed(mLocalNotification))
			{
				// Once the user has opened it, every later repeat of the alarm is ignored, but the
				// alarm itself stays scheduled.
				if (mLocalNotification.isClicked())
				{
					Log.d("Local notification with id " + mLocalNotification.getId()
							+ "has been already clicked. Dismissing now.");
					return;
				}

				// In the foreground nothing is shown, but the alarm keeps repeating, so the next
				// firing tries again.
				if (!VolkswagenApp.getInstance().isAppInForeground())
				{
					Log.d("Displaying local notification with id: " + mLocalNotification.getId());
					displayNotification();
				} else
				{
					Log.d("Local notification with id " + mLocalNotification.getId()
							+ " was scheduled for this moment, but app is in the foreground.");
				}
			} else if (mLocalNotification.getEventTime() != null
					&& (System.currentTimeMillis() <= mLocalNotification.getEventTime().getTime()))
			{
				// The event has not passed yet, so the alarm is kept and may show the notification
				// on a later repeat.
				Log.d("Local notification with id " + mLocalNotification.getId()
						+ " has been planed for now, but it cannot be displayed, "
						+ "as it's not the day of it's fire.");
			} else
			{
				Log.d("Local notification with id " + mLocalNotification.getId()
						+ " is not valid anymore and going to be unscheduled and removed from DB.");
				// The event time is missing or already past, so the service cancels the alarm and
				// removes the record by id.
				new LocalNotificationService()
						.cancelNotification(mLocalNotification.getId());
			}
		}
	};

	// ================================================================================
	// Public
	// ================================================================================

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// Stored because the display code runs later, in the database callback, and needs a
		// context to build and post the notification.
		mContext = context;
		Log.e("Inside local notification receiver");

		final String notificationId = intent.getStringExtra(LocalNotificationManager.PARAM_NOTIFICATION_ID);
		NotificationDao.getInstance()
				.findOneById(notificationId)
				.enqueue(mNotificationDbCallback);
	}

	// ================================================================================
	// Private
	// ================================================================================

	/**
	 * Method which is responsible for displaying notification based on that's type
	 */
	private void displayNotification()
	{
		final LocalNotificationType type = mLocalNotification.getType();
		final String message = mLocalNotification.getMessage();

		// The listed types are the only ones that post anything; any other type skips posting, but
		// the start time is still logged.
		switch (type)
		{
			case UPCOMING_SERVICE:
			case CAR_HEALTH_RECOMMENDED:
			case CAR_HEALTH_SERVICE:
			{
				buildSimpleNotification(message);
				break;
			}
			case SERVICE_PLAN:
			case CAR_HEALTH_MOT:
			{
				// For example, if the message is "MOT due in %d days" and the day difference is 3,
				// the text shown is "MOT due in 3 days".
				int daysTillEvent = getDaysAheadEventTime(mLocalNotification.getEventTime());
				buildSimpleNotification(String.format(message, daysTillEvent));
				break;
			}
		}

		Log.e("LocalNotification set for " +
				DateUtils.getFormattedDate(mLocalNotification.getStartTime(),
						"EEE, d MMM yyyy HH:mm:ss"));
	}

	/**
	 * Displays notification with provided arguments using NotificationManager
	 */
	private void buildSimpleNotification(String message)
	{
		final Bundle bundle = new Bundle();
		bundle.putString(LocalNotificationManager.PARAM_NOTIFICATION_ID,
				mLocalNotification.getId());
		// Tapping opens SplashActivity with the notification id in its extras, so the launched
		// screen can tell which reminder was opened.
		final Intent intent = new Intent(mContext, SplashActivity.class);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code is fixed at 0, so every notification from this method shares one
		// PendingIntent identity for SplashActivity.
		final PendingIntent intents = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		buildNotification(intents, mContext.getString(R.string.notification_title), message, null);
	}

	public void buildNotification(PendingIntent intents,
								  String title,
								  String text,
								  String subText)
	{
		// Uses the app's notification channel; this channel has to exist before the notification
		// can appear on API 26 and later.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, VolkswagenApp.NOTIFICATION_CHANNEL_ID);

		builder.setSmallIcon(R.drawable.ic_my_vw_notifiction);
		builder.setContentIntent(intents);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

		builder.setColor(mContext.getResources().getColor(R.color.blue_selector));
		builder.setContentTitle(title);
		builder.setContentText(text);
		// VISIBILITY_PRIVATE hides the text on a secure lock screen, and setAutoCancel below
		// removes the notification when it is tapped.
		builder.setVisibility(Notification.VISIBILITY_PRIVATE);

		builder.setAutoCancel(true);

		if (!TextUtils.isEmpty(subText))
		{
			builder.setSubText(subText);
		}

		final NotificationManager notificationManager =
				(NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
		// (int) Math.random() always truncates to 0, so the tag, which is the notification id, is
		// what tells the posts apart; a repeat for the same id replaces the earlier one.
		notificationManager.notify(mLocalNotification.getId(), (int) Math.random(), builder.build());
	}

	/**
	 * Builds a back stack on top of NavigationActivity. On phones the tablet class is added next,
	 * then the head intent, which is the tablet class on tablets and the phone class otherwise.
	 * The current time, cast to int, is the request code.
	 */
	private PendingIntent getPendingIntent(Bundle extras, Class tabletIntent, Class phoneIntent)
	{
		Class nextIntent = DeviceUtils.isTablet() ? tabletIntent : phoneIntent;

		Intent headIntent = new Intent(mContext, nextIntent);
		headIntent.putExtras(extras);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

		Intent backIntent = new Intent(mContext, NavigationActivity.class);
		backIntent.putExtras(extras);
		stackBuilder.addNextIntent(backIntent);

		if (!DeviceUtils.isTablet())
		{
			Intent tabletIntent2 = new Intent(mContext, tabletIntent);
			tabletIntent2.putExtras(extras);
			stackBuilder.addNextIntent(tabletIntent2);
		}

		stackBuilder.addNextIntent(headIntent);
		return stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Convenience method for getting count of days till planed event (if type is SERVICE_PLAN or MOT)
	 *
	 * @return Count of days till event
	 */
	public static int getDaysAheadEventTime(Date eventTime)
	{
		// Measures from the current moment to eventTime, using whatever day count
		// DateUtils.getDiffInDays works out.
		return DateUtils.getDiffInDays(new Date(), eventTime);
	}
}
