/*
 * Stand-in for Urban Airship's com.urbanairship.AirshipReceiver: a BroadcastReceiver that turns
 * the push service's broadcasts into callbacks (channel registration, push received, notification
 * posted / opened / action button opened / dismissed). The callbacks do nothing by default.
 *
 * Broadcast actions and extras:
 *   ACTION_CHANNEL_UPDATED      EXTRA_CHANNEL_ID (String, absent = registration failed),
 *                               EXTRA_CHANNEL_CREATE_REQUEST (boolean, true = newly created)
 *   ACTION_PUSH_RECEIVED        EXTRA_PUSH_MESSAGE_BUNDLE (Bundle), EXTRA_NOTIFICATION_ID (int, present = posted)
 *   ACTION_NOTIFICATION_OPENED  EXTRA_PUSH_MESSAGE_BUNDLE, EXTRA_NOTIFICATION_ID
 *   ACTION_NOTIFICATION_BUTTON_OPENED  same, plus EXTRA_NOTIFICATION_BUTTON_ID (String)
 *   ACTION_NOTIFICATION_DISMISSED      EXTRA_PUSH_MESSAGE_BUNDLE, EXTRA_NOTIFICATION_ID
 */
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushMessage;

public abstract class AirshipReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";
    public static final String ACTION_NOTIFICATION_BUTTON_OPENED = "com.urbanairship.push.ACTION_BUTTON_OPENED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    public static final String EXTRA_CHANNEL_CREATE_REQUEST = "com.urbanairship.push.EXTRA_CHANNEL_CREATE_REQUEST";
    public static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        PushMessage message = new PushMessage(intent.getBundleExtra(EXTRA_PUSH_MESSAGE_BUNDLE));
        // The value -1 means the intent carried no notification id. For ACTION_PUSH_RECEIVED, the
        // posted flag is taken from hasExtra and not from this default.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        NotificationInfo notificationInfo = new NotificationInfo(message, notificationId);

        switch (action) {
            case ACTION_CHANNEL_UPDATED:
                String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
                if (channelId == null) {
                    onChannelRegistrationFailed(context);
                } else if (intent.getBooleanExtra(EXTRA_CHANNEL_CREATE_REQUEST, false)) {
                    onChannelCreated(context, channelId);
                } else {
                    onChannelUpdated(context, channelId);
                }
                break;
            case ACTION_PUSH_RECEIVED:
                boolean posted = intent.hasExtra(EXTRA_NOTIFICATION_ID);
                onPushReceived(context, message, posted);
                if (posted) {
                    onNotificationPosted(context, notificationInfo);
                }
                break;
            case ACTION_NOTIFICATION_OPENED:
                onNotificationOpened(context, notificationInfo);
                break;
            case ACTION_NOTIFICATION_BUTTON_OPENED:
                // In this stub the boolean returned by onNotificationOpened is dropped. In the
                // Airship SDK, false lets the SDK launch the app's default activity itself.
                onNotificationOpened(context, notificationInfo,
                        new ActionButtonInfo(intent.getStringExtra(EXTRA_NOTIFICATION_BUTTON_ID)));
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                onNotificationDismissed(context, notificationInfo);
                break;
            default:
                break;
        }
    }

    protected void onChannelCreated(Context context, String channelId) {
    }

    protected void onChannelUpdated(Context context, String channelId) {
    }

    protected void onChannelRegistrationFailed(Context context) {
    }

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    protected void onNotificationPosted(Context context, NotificationInfo notificationInfo) {
    }

    /**
     * @return true if the app handled the opening itself.
     */
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    /**
     * @return true if the app handled the opening itself.
     */
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo,
                                           ActionButtonInfo actionButtonInfo) {
        return false;
    }

    protected void onNotificationDismissed(Context context, NotificationInfo notificationInfo) {
    }

    /**
     * A posted notification: its push message and notification id.
     */
    public static class NotificationInfo {
        private final PushMessage mMessage;
        private final int mNotificationId;

        public NotificationInfo(PushMessage message, int notificationId) {
            mMessage = message;
            mNotificationId = notificationId;
        }

        public PushMessage getMessage() {
            return mMessage;
        }

        public int getNotificationId() {
            return mNotificationId;
        }
    }

    /**
     * The action button tapped on a notification.
     */
    public static class ActionButtonInfo {
        private final String mButtonId;

        public ActionButtonInfo(String buttonId) {
            mButtonId = buttonId;
        }

        public String getButtonId() {
            return mButtonId;
        }
    }
}
