/*
 * Shows one page of a navigation background: either a configured-car view tinted with the passed
 * colour, or a network image positioned by a custom matrix. The URL, status and colour travel in
 * the arguments, and the status picks the layout only while the CONFIGURED_CAR feature is enabled.
 * On destroy it clears drawable callbacks and child views across its view tree, and on detach it
 * reads the private child fragment manager field by reflection.
 */
package uk.co.daldazo.myvw.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;

import java.lang.reflect.Field;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.Features;
import uk.co.daldazo.myvw.enums.CarTypes;
import uk.co.daldazo.myvw.rest.NetworkManager;
import uk.co.daldazo.myvw.ui.customview.ConfiguredCarImageView;
import uk.co.daldazo.myvw.ui.utils.Animations;
import uk.co.daldazo.myvw.util.Log;

public class NavigationBackgroundPagerFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreateView.
     */
    private static final String KEY_URL = "_url";
    private static final String KEY_STATUS = "_status";
    private static final String KEY_COLOR = "_color";

    /**
     * Factory method to obtain a new fragment
     * @param navigationImageUrl image Url
     * @return A new fragment
     */
    public static NavigationBackgroundPagerFragment newInstance(String navigationImageUrl, String status, int color) {
        NavigationBackgroundPagerFragment fragment = new NavigationBackgroundPagerFragment();

        Bundle args = new Bundle();
        args.putString(KEY_URL, navigationImageUrl);
        args.putString(KEY_STATUS, status);
        args.putInt(KEY_COLOR, color);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments is used without a null check, which holds for fragments built by
        // newInstance.
        final String status = getArguments().getString(KEY_STATUS);
        String imageUrl = getArguments().getString(KEY_URL);
        final int color = getArguments().getInt(KEY_COLOR);

        View layout;
        // Example: with the feature on, a status of "configured" in any letter case picks the
        // configured-car layout; any other status, or the feature off, uses the plain image
        // layout.
        final boolean isConfiguredCar = AppConfig.getInstance().isEnabled(Features.CONFIGURED_CAR) &&
                CarTypes.CONFIGURED.name().equalsIgnoreCase(status);

        if (isConfiguredCar) {
            layout = inflater.inflate(R.layout.fragment_navigation_configured_car_background, container, false);
            ConfiguredCarImageView navigationBackground = layout.findViewById(R.id.nav_background);
            navigationBackground.setBackgroundColor(color);
            navigationBackground.loadNavigationImage(imageUrl);
        } else {
            layout = inflater.inflate(R.layout.fragment_navigation_background, container, false);
            final NetworkImageView imageView = layout.findViewById(R.id.nav_background);
            // MATRIX scaling leaves placement to the matrix applied in onSuccess, which is skipped
            // when the load produced no drawable.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageUrl(imageUrl, NetworkManager.getInstance().getImageLoader(), new NetworkImageView.Callback() {
                public void onSuccess() {
                    if (imageView.getDrawable() == null) {
                        return;
                    }

                    Animations.setHeaderImageMatrix(imageView);
                }

                public void onError() {
                    Log.e("Error while setting navigation image");
                }
            });
        }

        return layout;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unbindImageViews(getView());
    }

    /**
     * Recursive. It first detaches the background drawable's callback, then visits each child of a
     * ViewGroup and removes them all. AdapterView is skipped because it does not support
     * removeAllViews.
     */
    private void unbindImageViews(final View v) {
        if (v != null && v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v != null && v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                unbindImageViews(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
        }
    }

    @Override public void onDetach() {
        super.onDetach();

        try {
            // The lookup is made on Fragment itself, since getDeclaredField sees only fields
            // declared by that class; an absent field or denied access is rethrown as a
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.get(this); // androidx renews it after onDetach, and fails on a null one

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
