/*
 * Shows the tracking screen for one ordered car: a list of order process steps under a header with
 * the car's model, derivative, order number and current status. The car id travels in the fragment
 * arguments and is read back by getExtras, and it must be set before initViewControllers runs
 * because the database query uses it. initViewControllers builds every step in NORMAL state, then
 * loads the OrderedCar asynchronously. When the result arrives, it fills the header and restates
 * the steps up to the current phase.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.YourOrderItem;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.ui.adapter.YourOrderAdapter;
import uk.co.daldazo.myvw.ui.customview.VWStepIndicator;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.AppUtils;

public class YourOrderFragment extends VWFragment {

    private static final String KEY_CAR_ID = "carId";

    private YourOrderAdapter adapter;

    private String carId;

    /**
     * Puts the id in the arguments bundle so it survives the fragment being recreated; getExtras
     * reads it back under the same key.
     */
    public static YourOrderFragment newInstance(String carId) {
        YourOrderFragment fragment = new YourOrderFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CAR_ID, carId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getExtras() {
        // Expects the fragment to come from newInstance, which sets this argument.
        carId = getArguments().getString(KEY_CAR_ID);
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // One item per entry in the step array, all NORMAL until the car's phase is known.
        ArrayList<YourOrderItem> processSteps = new ArrayList<>();
        for (String phase : getResources().getStringArray(R.array.ordered_car_process_steps)) {
            processSteps.add(new YourOrderItem(phase, VWStepIndicator.State.NORMAL));
        }
        ListView list = (ListView) view.findViewById(R.id.your_order_list);
        adapter = new YourOrderAdapter(getActivity(), 0, processSteps);

        // Passing the list as parent with attachToRoot false gives the header the list's layout
        // params while addHeaderView does the attaching. The header becomes row 0, so list
        // positions sit one ahead of adapter indices.
        View header = inflater.inflate(R.layout.your_order_header, list, false);
        list.addHeaderView(header);
        list.setAdapter(adapter);
        final TextView headerTitle = (TextView) header.findViewById(R.id.header_title);
        final TextView headerSubTitle = (TextView) header.findViewById(R.id.header_subtitle);
        final TextView headerOrderNumber = (TextView) header.findViewById(R.id.header_order_number);
        final TextView headerColourSubtitle = (TextView) header.findViewById(R.id.your_order_colour_subtitle);
        final TextView headerUpholsterySubtitle = (TextView) header.findViewById(R.id.your_order_upholstery_subtitle);
        final ImageView headerColorImage = (ImageView) header.findViewById(R.id.your_order_colour_image);
        final ImageView headerUpholsteryImage = (ImageView) header.findViewById(R.id.your_order_uphlstery_image);
        final TextView headerCurrentStatus = (TextView) header.findViewById(R.id.header_current_status);
        final TextView headerCurrentStatusDescription = (TextView) header.findViewById(R.id.header_status_description);

        CarDaoImpl.getInstance().getCarById(OrderedCar.class, carId).enqueue(new QueryResultCallback<OrderedCar>() {
            @Override
            public void onQueryDone(OrderedCar queriedCar) {
                // The query finishes later, so the fragment may already be detached; getString and
                // getResources would throw then.
                if (isAdded() && queriedCar != null && queriedCar.getCarDetails() != null) {
                    CarDetails carDetails = queriedCar.getCarDetails();
                    headerTitle.setText(carDetails.getModel());
                    headerSubTitle.setText(carDetails.getDerivative());
                    headerOrderNumber.setText(getString(R.string.order_no) + queriedCar.getOrderNumber());
                    // Phase is a 1-based step count, and -1 means no known phase, in which case
                    // step states stay NORMAL. For phase 3, items 0 and 1 become COMPLETE and item
                    // 2 SELECTED.
                    int phase = AppUtils.getOrderProcessPhase(queriedCar.getDeliveryPhaseType());
                    if (phase != -1) {
                        // steps before the current phase are complete, the current one is selected
                        for (int i = 0; i < phase; i++) {
                            YourOrderItem item = adapter.getItem(i);
                            item.setState(i == (phase - 1) ? VWStepIndicator.State.SELECTED : VWStepIndicator.State.COMPLETE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Clamps -1 or 0 to 1 so the array index below is never negative; for example,
                    // -1 shows the first tracking step's description.
                    phase = phase < 1 ? 1 : phase;
                    String[] orderProcessPhases = getResources().getStringArray(R.array.order_tracking_steps);
                    headerCurrentStatusDescription.setText(orderProcessPhases[phase - 1]);
                }
            }
        });
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_your_order;
    }
}
