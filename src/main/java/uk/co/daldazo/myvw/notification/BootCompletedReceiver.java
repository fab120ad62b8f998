/*
 * Whenever this receiver gets a broadcast, whatever its action, it creates a
 * LocalNotificationService and asks it to reschedule notifications; the context and intent go
 * unused.
 */
package uk.co.daldazo.myvw.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver
{
	// ================================================================================
	// Public
	// ================================================================================

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		new LocalNotificationService().reScheduleNotifications();
	}
}
