/*
 * Lists help links for one car. Most rows open a fixed web page, the retailer row starts
 * FindRetailerActivity, and the warning-lights row may first show an app rating dialog. When the
 * view is built, the stored OwnedCar is loaded in the background. That load hides warning lights
 * for fuels other than petrol and diesel, and shows the owner's manual for model years from 2011
 * on. Tapping the manual fetches its URL from the server; a 401 reply sends the user to
 * VWIdAuthenticationActivity, and a successful return repeats the fetch.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OwnerManualUrlParser;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.retailer.FindRetailerActivity;
import uk.co.daldazo.myvw.ui.fragment.AppRatingDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

public class HelpAndGuidesFragment extends VWFragment implements View.OnClickListener {

    /**
     * The car id travels under the _carId key, which getExtras reads back into mCarId.
     */
    public static HelpAndGuidesFragment newInstance(String carId) {
        HelpAndGuidesFragment fragment = new HelpAndGuidesFragment();
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        fragment.setArguments(args);
        return fragment;
    }

    private String mCarId;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_help_and_guides;
    }

    @Override
    public void getExtras() {
        super.getExtras();
        mCarId = getArguments().getString("_carId");
    }

    @Override
    public void initViewControllers(View root, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("current-car-dashboard/help-and-guides", "current-car-dashboard");
        // Both rows captured here are final, so the query callback can change their visibility
        // later.
        final View dashLights = root.findViewById(R.id.help_and_guides_dash_lights);

        dashLights.setOnClickListener(this);
		root.findViewById(R.id.help_and_guides_how_to_guides).setOnClickListener(this);
		root.findViewById(R.id.help_and_guides_roadside_assistance).setOnClickListener(this);
		root.findViewById(R.id.help_and_guides_faq).setOnClickListener(this);
        root.findViewById(R.id.help_and_guides_find_a_retailer).setOnClickListener(this);
        root.findViewById(R.id.help_and_guides_contact_us).setOnClickListener(this);
        final View ownersManual = root.findViewById(R.id.help_and_guides_owners_manual);
        ownersManual.setOnClickListener(this);
        
        CarDaoImpl.getInstance().getCarById(OwnedCar.class, mCarId).enqueue(new QueryResultCallback<OwnedCar>() {
            @Override
            public void onQueryDone(OwnedCar car) {
                // The callback may run after the fragment is detached, or with no stored details;
                // either way every row stays as laid out.
                if (!isAdded() || car == null || car.getCarDetails() == null) {
                    return;
                }

                // Fuel names come from string resources and compare case-insensitively, so
                // "Petrol" and "PETROL" both keep the row.
                final String petrol = getString(R.string.fuel_type_petrol);
                final String diesel = getString(R.string.fuel_type_diesel);

                CarDetails details = car.getCarDetails();

                // warning lights are only offered for petrol and diesel cars
                if (!(petrol.equalsIgnoreCase(details.getFuelType()) || diesel.equalsIgnoreCase(details.getFuelType()))) {
                    dashLights.setVisibility(View.GONE);
                }

                // The manual row is only ever made visible here. A year of "2010" leaves it
                // unchanged and "2015" shows it. A null or non-numeric year throws
                // NumberFormatException, which is caught, so the row stays unchanged.
                try {
                    if(Integer.parseInt(details.getYear()) >= 2011)
                        ownersManual.setVisibility(View.VISIBLE);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
			}
        });     
    }

    @Override
    public void onClick(View v) {
        VWActivity activity = (VWActivity) getActivity();
        // While the activity reports that it is loading, taps do nothing, so a second request
        // cannot start, for example during the manual fetch.
        if (activity.isLoading()) {
            return;
        }
        // -1 marks a row with no plain web page. Cases that handle themselves either return or
        // leave it at -1, so no page opens for them here.
        int urlId = -1;

        switch (v.getId()) {
            // Warning lights go through the rating prompt rather than a direct URL.
            case R.id.help_and_guides_dash_lights:
                showAppRating();
                break;
            case R.id.help_and_guides_how_to_guides:
                urlId = R.string.url_how_tos;
                break;
            case R.id.help_and_guides_roadside_assistance:
                urlId = R.string.url_roadside_assistance;
                break;
            case R.id.help_and_guides_owners_manual:
                proceedWithOwnersManual();
                return;
            case R.id.help_and_guides_faq:
                urlId = R.string.url_need_help_faq;
                break;
            case R.id.help_and_guides_find_a_retailer:
                Intent intent = new Intent(getActivity(), FindRetailerActivity.class);
                // The extra asks the retailer screen to open its detail view.
                intent.putExtra("show_detail_screen", true);
                getActivity().startActivity(intent);
                return;
            case R.id.help_and_guides_contact_us:
                urlId = R.string.url_contact_us;
                break;
        }

        if(urlId != -1) {
            Utils.openWebPage(getActivity(), getString(urlId), TransitionStyle.BOTTOM_SLIDE_IN);
        }
	}

    /**
     * Shows the progress bar, which the callbacks hide, and asks the server for the manual's
     * address.
     */
    private void proceedWithOwnersManual() {
        VWActivity activity = (VWActivity) getActivity();
        activity.showProgressBar();
        // The %s placeholders are filled after FeedConfig.get returns, with the account uuid first
        // and the car id second.
        String endpoint = FeedConfig.get("api/user/5.0/users/%s/cars/%s/owner-manual");
        String url = String.format(endpoint, AppConfig.getInstance().getMyVWUuid(), mCarId);

        RestHelper.getInstance().requestAsync(new RestRequest.Builder()
                .setActivity(getActivity())
                .setMethod(Request.Method.GET)
                .setProvider(new SimpleJsonProvider())
                .setUrl(url)
                .setParserClass(OwnerManualUrlParser.class)
                .setCallback(new RestResultCallback<String>() {
                    @Override
                    public void onResponse(RestResponse<String> restResponse) {
                        // The reply can arrive after the fragment has left its activity, and then
                        // nothing is shown.
                        if (getActivity() == null) {
                            return;
                        }
                        ((VWActivity) getActivity()).hideProgressBar();

                        String ownerMannualUrl = restResponse.getData();
                        // An empty or missing URL is reported as a failure to load instead of
                        // opening a blank page.
                        if (!Utils.isNullOrEmpty(ownerMannualUrl)) {
                            Utils.openWebPage(getActivity(), ownerMannualUrl, TransitionStyle.BOTTOM_SLIDE_IN);
                        } else {
                            Toast.makeText(getActivity(), R.string.unable_to_load_owners_manual, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(RestResponse<String> restResponse) {
                        // On 401 the user signs in again, and onActivityResult retries using the
                        // OWNERS_MANUAL code.
                        if (restResponse != null && restResponse.volleyError != null && restResponse.volleyError.networkResponse != null
                                && restResponse.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.OWNERS_MANUAL);
                        } else {
                            if (getActivity() == null) {
                                return;
                            }
                            ((VWActivity) getActivity()).hideProgressBar();
                            Toast.makeText(getActivity(), R.string.unable_to_load_owners_manual, Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
    }

    private void showAppRating() {
        // The preference defaults to true, so the rating dialog is offered until it is stored as
        // false. Either way the warning-lights page opens, after the dialog is dismissed in the
        // first case.
        if (VWSharedPreference.getAppRatingPreference(getActivity(), "app_rating_preference_key", true)) {
            AppRatingDialogFragment dialog = AppRatingDialogFragment.create();
            // Back presses and outside taps do not close the dialog.
            dialog.setCancelable(false);
            dialog.setDialogListener(new AppRatingDialogFragment.DialogListener() {
                @Override
                public void appRatingDismissed() {
                    displayWarningLights();
                }
            });
            // commitAllowingStateLoss lets the add go through even after the activity state has
            // been saved.
            getFragmentManager().beginTransaction()
                    .add(dialog, AppRatingDialogFragment.class.getSimpleName()).commitAllowingStateLoss();
        } else {
            displayWarningLights();
        }
    }

    private void displayWarningLights() {
        Utils.openWebPage(getActivity(), getString(R.string.url_warning_lights), TransitionStyle.BOTTOM_SLIDE_IN);
    }

    /**
     * The request code tells onActivityResult which action to repeat after sign-in.
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(getActivity(), VWIdAuthenticationActivity.class);
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a matching request code together with a success result refetches the manual; any
        // other outcome does nothing.
        if (requestCode == VWRequestCode.OWNERS_MANUAL.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            proceedWithOwnersManual();
        }
    }
}
