/*
 * Shows one configured car's standard equipment as a list of alternating headline and body rows.
 * getExtras must set mCarId from the arguments before initViewControllers starts the asynchronous
 * car query. When the car arrives, the callback passes its options to feedListview, which rebuilds
 * the options list in place, first with a key-features group and then one group per category of
 * options whose availability is "standard-spec". The adapter is built on that same list, so
 * rebuilding it and then calling notifyDataSetChanged is what refreshes the screen.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.CarConfiguration;
import uk.co.daldazo.myvw.model.cars.ConfigurationOption;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.ui.activity.dashboard.ConfiguredCarContentActivity;
import uk.co.daldazo.myvw.ui.adapter.ConfigurationStandardListAdapter;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.Utils;

/**
 * @description This Class is used to display the list view for List of Car Configurations Standard Features
 */
public class ConfigurationStandardFeaturesFragment extends VWFragment {
    /**
     * Argument key written by newInstance and read back by getExtras.
     */
    private static final String KEY_CAR_ID = "carId";

    private ListView mList;
    private ConfigurationStandardListAdapter listAdapter;
    private String mCarId;
    /**
     * Owned by the fragment and handed to the adapter, so it is cleared and refilled rather than
     * replaced.
     */
    private List<ConfigurationOption> options;

    /**
     * @param carId CarId
     * @return ConfigurationStandardFeaturesFragment
     * @description This method instantiate the Fragment and set arguments
     */
    public static ConfigurationStandardFeaturesFragment newInstance(String carId) {
        ConfigurationStandardFeaturesFragment fragment = new ConfigurationStandardFeaturesFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CAR_ID, carId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getExtras() {
        // Without arguments mCarId stays null, and the car query then runs with a null id.
        if (getArguments() == null) return;
        mCarId = getArguments().getString(KEY_CAR_ID);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_configuration_standart_feature_base;
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("configured-car-dashboard/standard-features", "configured-car-dashboard");
        mList = (ListView) view.findViewById(R.id.configure_standard_feature_list);
        options = new ArrayList<>();
        listAdapter = new ConfigurationStandardListAdapter(getActivity(), options);
        mList.setAdapter(listAdapter);
        CarDaoImpl.getInstance().getCarById(ConfiguredCar.class, mCarId).enqueue(new QueryResultCallback<ConfiguredCar>() {
            @Override
            public void onQueryDone(ConfiguredCar car) {
                // The query may finish after the fragment has been detached; isAdded skips that
                // case, because getString inside feedListview needs an attached context.
                if (car != null && isAdded()) {
                    mCar = car;
                    CarConfiguration configuration = car.getConfiguration();
                    // A missing configuration passes null, so feedListview only clears the list
                    // and shows it empty.
                    List<ConfigurationOption> configOpts = configuration != null ? configuration.getConfigurationOptionsList() : null;
                    feedListview(configOpts);
                }
            }
        });

    }

    private ConfiguredCar mCar;

    /**
     * @param configOptions
     * @description This method loop through "list" to feed listAdapter, where "list" is filtered by categories
     */
    private void feedListview(List<ConfigurationOption> configOptions) {
        // Clearing first keeps a repeated call from appending duplicate groups.
        options.clear();
        Utils.IPredicate<ConfigurationOption> keyFeature = new Utils.IPredicate<ConfigurationOption>() {
            @Override
            public boolean apply(ConfigurationOption item) {
                // A key feature must also be a standard-spec option to appear in the leading
                // group.
                return item.isKeyFeature() && "standard-spec".equalsIgnoreCase(item.getAvailability());
            }
        };
        if (configOptions != null && configOptions.size() > 0) {
            List<ConfigurationOption> keyFeatures = (List<ConfigurationOption>) Utils.filter(configOptions, keyFeature);
            if (keyFeatures.size() > 0) {
                bindOptions(getString(R.string.key_features), concatenateItems(keyFeatures));
            }
            // HashSet iteration order is undefined, so category groups do not follow the input
            // order.
            for (final ConfigurationOption itemUnique : new HashSet<>(configOptions)) {
                List<ConfigurationOption> itemList = (List<ConfigurationOption>) Utils.filter(configOptions, new Utils.IPredicate<ConfigurationOption>() {
                    @Override
                    public boolean apply(ConfigurationOption item) {
                        // Options with a null category never match. If itemUnique has a null
                        // category, the filter matches nothing and the group is skipped before
                        // substring is reached.
                        return "standard-spec".equalsIgnoreCase(item.getAvailability()) && item.getCategory() !=
                                null && item.getCategory().equals(itemUnique.getCategory());
                    }
                });
                if (Utils.isNullOrEmpty(itemList)) {
                    continue;
                }
                // Capitalises only the first letter, e.g. "interior" becomes "Interior".
                String capsCategory = itemUnique.getCategory().substring(0, 1).toUpperCase() + itemUnique.getCategory()
                        .substring(1);
                bindOptions(capsCategory, concatenateItems(itemList));
            }
        }
        // Needed because the adapter holds this list and is not told about the in-place changes
        // otherwise.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        // When the fragment leaves, it resets the host activity's title, which assumes the host is
        // a ConfiguredCarContentActivity.
        super.onDetach();
        ((ConfiguredCarContentActivity) getActivity()).setTitle(getString(R.string.my_configuration));
    }

    /**
     * @param title
     * @param items
     * @description This method add headers and items to options list
     */
    private void bindOptions(String title, String items) {
        // Each group adds two rows: a headline row with the title, then a plain row holding all
        // item titles.
        ConfigurationOption category = new ConfigurationOption();
        category.setTitle(title);
        category.setCategoryHeadline(true);
        options.add(category);
        category = new ConfigurationOption();
        category.setTitle(items);
        category.setCategoryHeadline(false);
        options.add(category);
    }

    /**
     * @param configOptions
     * @return String
     * @description This method used to concatenate the configOptions list
     */
    private String concatenateItems(List<ConfigurationOption> configOptions) {
        StringBuilder itemStr = new StringBuilder();
        // Titles A, B, C produce "A\nB\nC" with no trailing newline; an empty list gives "".
        for (int i = 0; i < configOptions.size(); i++) {
            itemStr.append(configOptions.get(i).getTitle());
            if (i != configOptions.size() - 1) {
                itemStr.append("\n");
            }
        }
        return itemStr.toString();
    }
}
