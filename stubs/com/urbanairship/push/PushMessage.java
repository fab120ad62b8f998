/*
 * Stand-in for Urban Airship's com.urbanairship.push.PushMessage: a received push message,
 * wrapping the push bundle delivered with the push service's broadcast.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    /** Key of the alert text in the push bundle. */
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle mPushBundle;

    public PushMessage(Bundle pushBundle) {
        mPushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    /**
     * The alert text of the message, or null.
     */
    public String getAlert() {
        return mPushBundle.getString(EXTRA_ALERT);
    }

    /**
     * The whole push bundle, including the app's own keys.
     */
    public Bundle getPushBundle() {
        return new Bundle(mPushBundle);
    }
}
