package uk.co.daldazo.myvw;

import android.provider.Settings;

import uk.co.daldazo.myvw.config.FeedConfig;

/**
 * Robolectric picks this up in place of VolkswagenApp (its "Test" naming rule) to give the device
 * what a real one has before the app starts: an ANDROID_ID, from which the app derives its key.
 * With -Dapi.port the API stand-in listens elsewhere than config.properties says (parallel runs).
 */
public class TestVolkswagenApp extends VolkswagenApp {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        super.onCreate();
        if (System.getProperty("api.port") != null) {
            FeedConfig.authority = "localhost:" + ApiServer.PORT;
        }
    }
}
