/*
 * A stored record of one scheduled reminder, kept as an ORMLite table whose key is id.
 * LocalNotificationManager reads startTime and repeatInterval to set a repeating alarm, keyed by
 * the hash code of id. When the alarm fires, LocalNotificationReceiver loads the record again by
 * id. It then uses isClicked, type, eventTime and message to decide whether to show anything and
 * what text to show. Instances come from either constructor or from the fluent builder, and every
 * field has a setter so it can be changed before saving.
 */
package uk.co.daldazo.myvw.notification;

import androidx.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Local notification object
 */
@SuppressWarnings({"WeakerAccess", "unused"})
@DatabaseTable
public class LocalNotification
{
	// ================================================================================
	// Instance Attributes
	// ================================================================================

	@DatabaseField(id = true)
	private String id;

	// The identifier of the car this reminder belongs to; nothing in the scheduling or display
	// path reads it.
	@DatabaseField
	private String carId;

	// Picks how the receiver builds the text: some types show message as it is, and others use it
	// as a format string.
	@DatabaseField
	private LocalNotificationType type;

	// The wall-clock time of the first alarm, passed to AlarmManager in epoch milliseconds; if it
	// is null, the manager does not schedule anything.
	@DatabaseField
	private Date startTime;

	// The date the reminder refers to. The receiver uses it to count the days left and to decide
	// whether an undisplayable notification should be kept or cancelled; if it is null, nothing is
	// scheduled.
	@DatabaseField
	private Date eventTime;

	// The gap in milliseconds between repeats of the alarm; for example, 86400000 makes it fire
	// once a day.
	@DatabaseField
	private long repeatInterval;

	// Set once the user has opened the notification; while it is true, the receiver logs and skips
	// display at each alarm.
	@DatabaseField
	private boolean isClicked;

	// The body text. For SERVICE_PLAN and CAR_HEALTH_MOT it is a format string that is given the
	// number of days until eventTime.
	@DatabaseField
	private String message;

	// ORMLite needs a no-argument constructor so it can create instances when it reads rows.
	public LocalNotification()
	{
		// Required raw constructor
	}

	// ================================================================================
	// Constructors
	// ================================================================================

	public LocalNotification(String id,
							 String carId,
							 LocalNotificationType type,
							 Date startTime,
							 Date eventTime,
							 long repeatInterval,
							 boolean isClicked,
							 String message)
	{
		this.id = id;
		this.carId = carId;
		this.type = type;
		this.startTime = startTime;
		this.eventTime = eventTime;
		this.repeatInterval = repeatInterval;
		this.isClicked = isClicked;
		this.message = message;
	}

	// Leaves isClicked at its default of false, so a notification built this way starts out as not
	// yet opened.
	public LocalNotification(@NonNull String id,
							 @NonNull String carId,
							 @NonNull LocalNotificationType type,
							 @NonNull Date startTime,
							 @NonNull Date eventTime,
							 @NonNull long repeatInterval,
							 @NonNull String message)
	{

		this.id = id;
		this.message = message;
		this.carId = carId;
		this.type = type;
		this.startTime = startTime;
		this.eventTime = eventTime;
		this.repeatInterval = repeatInterval;
	}

	// ================================================================================
	// Public
	// ================================================================================

	@Override
	public boolean equals(Object obj)
	{
		// Compares only the ids and calls equals on the other object's id, so that id must be
		// non-null; the other fields are ignored.
		return obj instanceof LocalNotification &&
				((LocalNotification) obj).getId().equals(getId());
	}

	public static LocalNotificationBuilder builder()
	{
		// Each call returns a new builder whose fields start as null, zero or false.
		return new LocalNotificationBuilder();
	}

	@SuppressWarnings("unused")
	public String getId()
	{
		return id;
	}

	@SuppressWarnings("unused")
	public String getCarId()
	{
		return carId;
	}

	@SuppressWarnings("unused")
	public LocalNotificationType getType()
	{
		return type;
	}

	@SuppressWarnings("unused")
	public Date getStartTime()
	{
		return startTime;
	}

	@SuppressWarnings("unused")
	public Date getEventTime()
	{
		return eventTime;
	}

	@SuppressWarnings("unused")
	public long getRepeatInterval()
	{
		return repeatInterval;
	}

	@SuppressWarnings("unused")
	public boolean isClicked()
	{
		return isClicked;
	}

	public String getMessage()
	{
		return message;
	}

	public void setCarId(String carId)
	{
		this.carId = carId;
	}

	public void setClicked(boolean clicked)
	{
		isClicked = clicked;
	}

	public void setEventTime(Date eventTime)
	{
		this.eventTime = eventTime;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setRepeatInterval(long repeatInterval)
	{
		this.repeatInterval = repeatInterval;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public void setType(LocalNotificationType type)
	{
		this.type = type;
	}

	// ================================================================================
	// Inner class (Builder)
	// ================================================================================
	public static class LocalNotificationBuilder
	{
		private String id;
		private String carId;
		private LocalNotificationType type;
		private Date startTime;
		private Date eventTime;
		private long repeatInterval;
		private boolean isClicked;
		private String message;

		LocalNotificationBuilder()
		{
			// Builder pattern
		}

		@SuppressWarnings("unused")
		public LocalNotification build()
		{
			// Every field goes through the full constructor, so any setter that was not called
			// leaves null, 0 or false in the notification.
			return new LocalNotification(id, carId, type, startTime, eventTime,
					repeatInterval, isClicked, message);
		}

		public LocalNotificationBuilder carId(String carId)
		{
			this.carId = carId;
			return this;
		}

		public LocalNotificationBuilder eventTime(Date eventTime)
		{
			this.eventTime = eventTime;
			return this;
		}

		public LocalNotificationBuilder id(String id)
		{
			this.id = id;
			return this;
		}

		public LocalNotificationBuilder isClicked(boolean isClicked)
		{
			this.isClicked = isClicked;
			return this;
		}

		public LocalNotificationBuilder message(String message)
		{
			this.message = message;
			return this;
		}

		public LocalNotificationBuilder repeatInterval(long repeatInterval)
		{
			this.repeatInterval = repeatInterval;
			return this;
		}

		public LocalNotificationBuilder startTime(Date startTime)
		{
			this.startTime = startTime;
			return this;
		}

		@Override
		public String toString()
		{
			return "LocalNotification.LocalNotificationBuilder(id=" + this.id
					+ ", carId=" + this.carId
					+ ", type=" + this.type
					+ ", startTime=" + this.startTime
					+ ", eventTime=" + this.eventTime
					+ ", repeatInterval=" + this.repeatInterval
					+ ", isClicked=" + this.isClicked
					+ ", message=" + this.message + ")";
		}

		public LocalNotificationBuilder type(LocalNotificationType type)
		{
			this.type = type;
			return this;
		}
	}
}
