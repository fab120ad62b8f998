/*
 * Shows a URL inside the app by hosting a WebViewFragment under the toolbar. Callers launch it
 * through startActivity, which packs the title, URL, request parameters and HTTP method into the
 * intent. getExtras unpacks them into fields, initViewControllers hands the URL, parameters and
 * method to the fragment, and initToolBar shows the title. Opening and closing both use the bottom
 * slide animations, and the toolbar back button finishes the activity.
 */
package uk.co.daldazo.myvw.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import io.fabric.sdk.android.services.network.HttpMethod;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.WebViewFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;

/**
 * Activity that opens up any given URL in a in-app browser.
 */
public class WebViewActivity extends VWActivity implements View.OnClickListener {
    /**
     * Intent extra keys shared by startActivity and getExtras; a value only survives the trip when
     * both sides use the same constant.
     */
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private static final String KEY_REQUEST_PARAMS = "params";
    private static final String KEY_HTTP_METHOD = "method";

    private String mTitle;
    private String mUrl;
    private String requestParams;
    private HttpMethod httpMethod;

    /**
     * The HttpMethod enum travels as a Serializable extra, which is why getExtras reads it back
     * with getSerializableExtra and a cast.
     */
    public static void startActivity(Activity activity, String title, String url, String params, HttpMethod httpMethod) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_HTTP_METHOD, httpMethod);
        intent.putExtra(KEY_REQUEST_PARAMS, params);
        activity.startActivity(intent);
    }

    /**
     * Plain page load: no request parameters, and GET as the method.
     */
    public static void startActivity(Activity activity, String title, String url) {
        WebViewActivity.startActivity(activity, title, url, null, HttpMethod.GET);
    }

    @Override
    public void getExtras(Intent intent) {
        super.getExtras(intent);
        mUrl = intent.getStringExtra(KEY_URL);
        mTitle = intent.getStringExtra(KEY_TITLE);
        requestParams = intent.getStringExtra(KEY_REQUEST_PARAMS);
        httpMethod = (HttpMethod) intent.getSerializableExtra(KEY_HTTP_METHOD);
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {

        // Logs the target URL with this analytics event before the page is shown.
        VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsExternalLinkBrowserRedirected", null, mUrl, "1");

        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_bottom);

        final String TAG = WebViewFragment.class.getSimpleName();

        // On re-creation the fragment manager already holds the fragment under this tag, so
        // looking it up first stops a second copy being added on top of it.
        VWFragment fragment = (VWFragment) getSupportFragmentManager().findFragmentByTag(TAG);

        if (fragment == null) {
            // Added with 0 and 0 as animation resources, unlike the two-argument overload below,
            // which passes the slide animations.
            addFragment(WebViewFragment.newInstance(mUrl, requestParams, httpMethod), R.id.content, TAG, true, 0, 0);
        }
    }


    public void addFragment(Fragment fragment, String tag) {
        addFragment(fragment, R.id.content, tag, true, R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_bottom);
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // INVISIBLE hides the cancel view but keeps its space in the toolbar, unlike GONE.
        View cancel = toolbar.findViewById(R.id.cancel);
        cancel.setVisibility(View.INVISIBLE);

        TypefaceTextView _titleTextView = (TypefaceTextView) toolbar.findViewById(R.id.title);
        _titleTextView.setText(mTitle);

        View back = toolbar.findViewById(R.id.back);
        back.setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that closing uses the bottom slide animations instead of
        // the default exit transition.
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_bottom);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            this.finish();
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_magazine;
    }
}
