package uk.co.daldazo.myvw.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import uk.co.daldazo.myvw.ui.fragment.AppPrefFragment;

/**
 * Host of the developer's app settings ({@link AppPrefFragment}: API environment, app version),
 * opened as the app's preferences screen (ACTION_APPLICATION_PREFERENCES).
 */
public class AppPreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new AppPrefFragment()).commit();
        }
    }
}
