package uk.co.daldazo.myvw.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base activity of the app.
 * onCreate: getExtras(intent), setContentView(getLayoutResourceId()), initViewControllers(savedInstanceState), initToolBar().
 * Also offers fragment helpers, a blocking progress overlay and the information screen.
 */
public abstract class VWActivity extends AppCompatActivity {

    private View mProgressOverlay;

    @LayoutRes
    public abstract int getLayoutResourceId();

    public abstract void initViewControllers(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getExtras(getIntent());
        setContentView(getLayoutResourceId());
        initViewControllers(savedInstanceState);
        initToolBar();
    }

    /**
     * Reads the extras of the starting intent. Called before the layout is set.
     */
    public void getExtras(Intent intent) {
    }

    /**
     * Sets up the toolbar. Called after {@link #initViewControllers(Bundle)}.
     */
    public void initToolBar() {
    }

    // ================================================================================
    // Fragments
    // ================================================================================

    public void addFragment(Fragment fragment, int containerId, String tag) {
        addFragment(fragment, containerId, tag, false);
    }

    public void addFragment(Fragment fragment, int containerId, String tag, boolean addToBackStack) {
        addFragment(fragment, containerId, tag, addToBackStack, 0, 0);
    }

    /**
     * @param enterAnim animation of the fragment when it is added
     * @param exitAnim  animation of the fragment when it is popped from the back stack
     */
    public void addFragment(Fragment fragment, int containerId, String tag, boolean addToBackStack,
                            int enterAnim, int exitAnim) {
        addOrReplaceFragment(fragment, containerId, tag, addToBackStack, enterAnim, 0, 0, exitAnim, false);
    }

    public void replaceFragment(Fragment fragment, int containerId, String tag, boolean addToBackStack) {
        replaceFragment(fragment, containerId, tag, addToBackStack, 0, 0);
    }

    public void replaceFragment(Fragment fragment, int containerId, String tag, boolean addToBackStack,
                                int enterAnim, int exitAnim) {
        addOrReplaceFragment(fragment, containerId, tag, addToBackStack, enterAnim, 0, 0, exitAnim, true);
    }

    /**
     * Adds or replaces a fragment. When added to the back stack the entry is named with the tag,
     * so the fragment can be found with findFragmentByTag(entry.getName()).
     */
    public void addOrReplaceFragment(Fragment fragment, int containerId, String tag, boolean addToBackStack,
                                     int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim,
                                     boolean replace) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
        if (replace) {
            transaction.replace(containerId, fragment, tag);
        } else {
            transaction.add(containerId, fragment, tag);
        }
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    // ================================================================================
    // Progress
    // ================================================================================

    /**
     * Shows a full screen progress overlay that blocks touches.
     */
    public void showProgressBar() {
        if (mProgressOverlay == null) {
            FrameLayout overlay = new FrameLayout(this);
            overlay.setClickable(true);
            overlay.setFocusable(true);
            ViewCompat.setElevation(overlay, 100f);

            ProgressBar progressBar = new ProgressBar(this);
            overlay.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mProgressOverlay = overlay;
        }
        mProgressOverlay.setVisibility(View.VISIBLE);
        mProgressOverlay.bringToFront();
    }

    public void hideProgressBar() {
        if (mProgressOverlay != null) {
            mProgressOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * @return true while the progress overlay is shown
     */
    public boolean isLoading() {
        return mProgressOverlay != null && mProgressOverlay.getVisibility() == View.VISIBLE;
    }

    // ================================================================================
    // Information
    // ================================================================================

    public void showInformationActivity(String title, String message) {
        showInformationActivity(title, message, null);
    }

    /**
     * Opens the information screen; with a phone number it also offers to call it.
     */
    public void showInformationActivity(String title, String message, String phoneNumber) {
        Intent intent = new Intent(this, InformationActivity.class);
        intent.putExtra(InformationActivity.KEY_TITLE, title);
        intent.putExtra(InformationActivity.KEY_MESSAGE, message);
        if (phoneNumber != null) {
            intent.putExtra(InformationActivity.KEY_PHONE_NUMBER, phoneNumber);
        }
        startActivity(intent);
    }
}
