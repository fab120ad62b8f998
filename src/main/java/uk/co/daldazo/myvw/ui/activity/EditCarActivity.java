/*
 * Edits a car's vehicle details in an EditCarWidget and closes with RESULT_OK when Done succeeds.
 * With a "_carId" extra, the stored car is loaded from CarDaoImpl and written back with
 * insertOrUpdateCar, and the screen finishes only in that query's callback. Without it, the widget
 * edits a new OwnedCar that wraps the add-car flow's shared details; these are copied back on Done
 * and nothing is stored. getExtras runs before initViewControllers, so mCarId already decides the
 * mode when the car is loaded.
 */
package uk.co.daldazo.myvw.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.dao.Dao;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.ui.customview.EditCarWidget;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Edits the vehicle details of a current car.
 * With extras "_carId" / "_carDisplayName" the stored car is edited and saved in the database (RESULT_OK);
 * without extras the vehicle details of the add-car flow ({@link AddCarActivity#getVehicleDetails()}) are edited.
 */
public class EditCarActivity extends VWActivity implements View.OnClickListener {

    /**
     * Null in add-car mode, and it is the only switch between the two save paths.
     */
    private String mCarId;
    /**
     * Optional name applied to the stored car on save; it is ignored in add-car mode.
     */
    private CharSequence mCarDisplayName;

    private EditCarWidget mEditCarWidget;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_edit_car;
    }

    @Override
    public void getExtras(Intent intent) {
        mCarId = intent.getStringExtra("_carId");
        mCarDisplayName = intent.getCharSequenceExtra("_carDisplayName");
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        // Slides in from the bottom over a still background; finish() plays the matching slide
        // out.
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);

        // On tablets the window takes dialog layout parameters instead of filling the screen.
        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        mEditCarWidget = (EditCarWidget) findViewById(R.id.edit_car_widget);

        OwnedCar car;
        if (mCarId != null) {
            car = CarDaoImpl.getInstance().getCarById(OwnedCar.class, mCarId).proceed();
        } else {
            car = new OwnedCar();
            // The add-car details object is passed in directly, and copyCarDetails later writes
            // the widget's details back into it.
            car.setCarDetails(AddCarActivity.getVehicleDetails());
        }
        mEditCarWidget.setCar(car);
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

        ((TextView) toolbar.findViewById(R.id.title)).setText(R.string.osb_vehicle_details);
        toolbar.findViewById(R.id.back).setOnClickListener(this);
        toolbar.findViewById(R.id.done).setOnClickListener(this);
        // Only back and done are offered; cancel is hidden.
        toolbar.findViewById(R.id.cancel).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                DeviceUtils.hideKeyboard(this);
                onBackPressed();
                break;
            case R.id.done:
                DeviceUtils.hideKeyboard(this);
                saveCar();
                break;
            default:
                break;
        }
    }

    private void saveCar() {
        // isLoading is true while the save overlay shows, so a second Done tap during a save does
        // nothing. Details with errors also stop the save here.
        if (isLoading() || mEditCarWidget.isErrorInCarDetails()) {
            return;
        }
        OwnedCar car = mEditCarWidget.getCar();
        if (car == null) {
            return;
        }

        // Add-car mode: the edits go back into the shared add-car details, and the caller reads
        // them after RESULT_OK.
        if (mCarId == null) {
            copyCarDetails(car.getCarDetails(), AddCarActivity.getVehicleDetails());
            setResult(RESULT_OK);
            finish();
            return;
        }

        // The display name from the extras replaces the widget's name before the car is stored.
        if (mCarDisplayName != null) {
            car.setDisplayName(mCarDisplayName.toString());
        }
        // The overlay blocks touches and keeps isLoading true until the query callback hides it
        // and finishes.
        showProgressBar();
        CarDaoImpl.getInstance().insertOrUpdateCar(car).enqueue(new QueryResultCallback<Dao.CreateOrUpdateStatus>() {
            @Override
            public void onQueryDone(Dao.CreateOrUpdateStatus result) {
                hideProgressBar();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Copies the edited vehicle details into the details of the add-car flow
     */
    private void copyCarDetails(CarDetails from, CarDetails to) {
        // Skipped when either side is null or both are the same instance, since the widget may
        // return the object it was given, already edited. Only the eight listed fields are copied;
        // any other field of to keeps its value.
        if (from == null || to == null || from == to) {
            return;
        }
        to.setModel(from.getModel());
        to.setDerivative(from.getDerivative());
        to.setYear(from.getYear());
        to.setEngineCapacity(from.getEngineCapacity());
        to.setFuelType(from.getFuelType());
        to.setTransmission(from.getTransmission());
        to.setBodyStyle(from.getBodyStyle());
        to.setRange(from.getRange());
    }

    @Override
    public void finish() {
        // The transition is set after super.finish, so the slide out replaces the default closing
        // animation.
        super.finish();
        overridePendingTransition(R.anim.activity_stand_still, R.anim.fragment_slide_out_bottom);
    }
}
