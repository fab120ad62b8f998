/*
 * Hosts a car health fragment for one car under a custom toolbar that shows either a back button
 * or a done button, never both. getExtras reads the car id from the "_carId" intent extra and
 * initViewControllers passes it to the fragment, so getExtras has to run first. Opening plays a
 * slide-in-from-right animation, and finish plays the mirror animation.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.dashboard.CarHealthFragment;

public class CarHealthActivity extends VWActivity {

    /**
     * Title view inside the toolbar; it always shows the car health menu label rather than the
     * activity title.
     */
    private TextView mTitle;
    private ImageView backBtn;
    private TextView doneBtn;
    private Toolbar toolBar;
    private String carId;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_car_health;
    }

    @Override
    public void initToolBar() {
        toolBar=(Toolbar)findViewById(R.id.toolbar);
        // Without a toolbar in the layout the method returns before any button is found or wired,
        // so backBtn and doneBtn stay null.
        if (toolBar == null) return;
        mTitle = (TextView) toolBar.findViewById(R.id.car_health_text_view);
        mTitle.setText(getString(R.string.menu_car_health));
        toolBar.setContentInsetsAbsolute(0, 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // The up arrow and default title are off because the toolbar layout supplies its own
            // back button and title view.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        backBtn = (ImageView) toolBar.findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        doneBtn = (TextView) toolBar.findViewById(R.id.done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done first puts the toolbar back to showing back and hiding done, then navigates
                // back exactly as the back button does.
                showDoneHideBackButton(false);
                onBackPressed();
            }
        });
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_pull_in_right,R.anim.activity_push_out_left);
        // carId is whatever getExtras read, and it is null when the intent carried no "_carId"
        // extra.
        CarHealthFragment fragment=CarHealthFragment.newInstance(carId);
        if(fragment != null){
            addFragment(fragment, R.id.content, CarHealthFragment.class.getSimpleName(), true);
        }
    }

    /**
     * True shows done and hides back, false does the reverse. The hidden button uses GONE, so it
     * takes no space in the toolbar.
     */
    public void showDoneHideBackButton(boolean show){
        if(show){
            doneBtn.setVisibility(View.VISIBLE);
            backBtn.setVisibility(View.GONE);
        }else{
            backBtn.setVisibility(View.VISIBLE);
            doneBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void getExtras(Intent intent) {
        carId = intent.getStringExtra("_carId");
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is overridden after super.finish() so the closing slide replaces the
        // default exit animation.
        overridePendingTransition(R.anim.activity_pull_in_left,R.anim.activity_push_out_right);
    }
}
