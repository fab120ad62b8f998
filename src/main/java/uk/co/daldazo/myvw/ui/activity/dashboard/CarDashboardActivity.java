/*
 * Adds car-specific behaviour to the dashboard base. It keeps the car id, name and full extras
 * bundle from the intent, shows the car name in the toolbar and keeps it current by observing car
 * records in CarDaoImpl. The extras bundle is passed unchanged as the fragment's arguments and
 * partly forwarded to the preferences screen, whose class subclasses supply. A new intent re-reads
 * the extras and, when it asks for a booking refresh, reloads the owned-car dashboard fragment.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.SQLiteObserver;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.OwnedCarDashboardFragment;

public abstract class CarDashboardActivity extends AbstractDashboardActivity implements SQLiteObserver<Car> {
	private Bundle mBundle;
	private String mCarId;
    private String mCarName;

    protected boolean mForceReloadBooking;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getExtras(intent);
        // The fragment is found by its simple class name, which is the tag the base class uses
        // when adding it. The flag is cleared so the reload happens once per request.
        if (mForceReloadBooking) {
            final FragmentManager fm = getSupportFragmentManager();
            String carDashboardFragmentName = OwnedCarDashboardFragment.class.getSimpleName();
            OwnedCarDashboardFragment ownedCarDashboardFragment = (OwnedCarDashboardFragment) fm.findFragmentByTag(carDashboardFragmentName);
            if (ownedCarDashboardFragment != null) {
                ownedCarDashboardFragment.fetchCarDetails();
            }
            mForceReloadBooking = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observes all three car record types, so a change to any kind of car reaches onChange.
        CarDaoImpl.getInstance().registerObserver(this,
                ConfiguredCar.class, OrderedCar.class, OwnedCar.class);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        CarDaoImpl.getInstance().unregisterObserver(this);
    }

    /* (non-Javadoc)
     * @see uk.co.daldazo.myvw.ui.activity.VWActivity#getExtras(android.content.Intent)
     */
    @Override
    public void getExtras(Intent extras) {
        super.getExtras(extras);
        mBundle = extras.getExtras();
        mCarName = extras.getStringExtra("_carDisplayName");
        mCarId = extras.getStringExtra("_carId");
        mForceReloadBooking = extras.getBooleanExtra("refresh_booking", false);
    }
    
    @Override
    public void initToolBar() {
        super.initToolBar();
        // Relies on the base initToolBar having found mTitle.
        mTitle.setText(mCarName);
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while loading. Otherwise the preferences screen gets the car id
                // plus the status and hero image URL from the original extras, with no transition
                // animation.
                if (isLoading()) {
                    return;
                }
                Intent intent = new Intent(CarDashboardActivity.this, getPreferencesActivityClass());
                intent.putExtra("_carId", mCarId);
                intent.putExtra("_carStatus", mBundle.getString("_carStatus"));
                intent.putExtra("hero_image_url", mBundle.getString("hero_image_url"));
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    protected abstract Class<?> getPreferencesActivityClass();

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        // The fragment on top of the back stack is looked up by the entry's name, so entries must
        // be named with the fragment's tag. That fragment handles back first, then the base class
        // finishes the dashboard fragment.
        if (fm.getBackStackEntryCount() > 0) {
            VWFragment fragment = (VWFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            if (fragment != null) {
                fragment.onBackPressed();
            }
        }
        super.onBackPressed();
    }
    
	@Override
	public void onChange(final Car car) {
        // The update is posted to the UI thread because it touches a view, and only a change to
        // this screen's car updates the title.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (car.getId().equals(mCarId)) {
                    mTitle.setText(car.getDisplayName());
                }
            }
        });
	}
	
	@Override
	protected Bundle getFragmentArguments() {
		return mBundle;
	}
}
