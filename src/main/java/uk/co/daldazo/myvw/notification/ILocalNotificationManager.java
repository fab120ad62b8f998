/*
 * A contract for scheduling notifications of type T, one at a time or as a list, for cancelling
 * one, and for cancelling all of them.
 */
package uk.co.daldazo.myvw.notification;

import java.util.List;

public interface ILocalNotificationManager<T>
{
	// ================================================================================
	// Public
	// ================================================================================
	void schedule(T notification);

	void schedule(List<T> notifications);

	void cancel(T notification);

	void cancelAll();
}
