/*
 * Base for dashboard screens that host one dashboard list fragment and use a two-pane layout when
 * the inflated layout contains a right-hand pane. initViewControllers detects the mode, records it
 * in the static IS_DUAL_MODE flag, sizes the panes and adds the fragment. initToolBar then narrows
 * the toolbar to the left pane in dual mode. Subclasses supply the fragment and its arguments, and
 * back presses are routed to that fragment's finish.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractDashboardFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;

public abstract class AbstractDashboardActivity extends VWActivity {
	protected AbstractDashboardFragment mFragment;
	/**
	 * Pane widths are fractions of the screen width. On a 1000 px wide screen the toolbar becomes
	 * 350 px and the right pane 650 px.
	 */
	public static final float LEFT_PANE_WIDTH = 0.35f;
	public static final float RIGHT_PANE_WIDTH = 0.65f;
	/**
	 * Static, so it holds the mode of the most recently initialised dashboard and can be read by
	 * other classes.
	 */
	public static boolean IS_DUAL_MODE = false;
	private Toolbar toolBar;
	private int[] screenDimens;
    protected TextView mTitle;
	
    /* (non-Javadoc)
     * @see uk.co.daldazo.myvw.ui.activity.VWActivity#initToolBar()
     */
    @Override
    public void initToolBar() {
        toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar == null) {
            return;
        }
        // Uses screenDimens, which only initViewControllers sets, so this branch depends on that
        // method having run first. The toolbar then fades in over 600 ms.
        if (IS_DUAL_MODE) {
        	ViewGroup.LayoutParams lp = toolBar.getLayoutParams();
        	lp.width = (int) (screenDimens[0] * LEFT_PANE_WIDTH);
        	toolBar.setLayoutParams(lp);
        	ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(toolBar, 
		            "alpha", 0f, 1f);
        	alphaAnimation.setDuration(600);
		    alphaAnimation.start();
        }
        mTitle = (TextView) toolBar.findViewById(R.id.car_name_text_view);
        toolBar.setContentInsetsAbsolute(0, 0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ImageView backView = (ImageView) toolBar.findViewById(R.id.back);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    
	/* (non-Javadoc)
	 * @see uk.co.daldazo.myvw.ui.activity.VWActivity#initViewControllers(android.os.Bundle)
	 */
	@Override
	public void initViewControllers(Bundle saveInstanceState) {
		View rightWrap = findViewById(R.id.dashboard_content_right_wrap);
		if (rightWrap != null) {
			IS_DUAL_MODE = true;
			screenDimens = DeviceUtils.getScreenDimensions(this);
			View leftWrap = findViewById(R.id.dashboard_content_left);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftWrap.getLayoutParams();
			// The left wrapper gets the full screen width, while the right wrapper gets 65% of it.
			lp.width = screenDimens[0];
			leftWrap.setLayoutParams(lp);
			LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) rightWrap.getLayoutParams();
			rp.width = (int) (screenDimens[0] * RIGHT_PANE_WIDTH);
			rightWrap.setLayoutParams(rp);
		} else {
			IS_DUAL_MODE = false;
		}
		addDashboardListFragment();
	}
    
	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_car_dashboard;
	}
	
	protected void addDashboardListFragment() {
		mFragment = getDashboardFragment();
        String fragmentName = mFragment.getClass().getSimpleName();
        // A fragment that is already attached is left as it is, so it is neither added again nor
        // given fresh arguments.
        if (mFragment.isAdded()) {
        	return;
        }
        mFragment.setArguments(getFragmentArguments());
        // Tagged with the fragment's simple class name, which lets subclasses look it up again by
        // that name.
        addFragment(mFragment, R.id.dashboard_content_left, fragmentName);
	}
	
	protected abstract AbstractDashboardFragment getDashboardFragment();

    protected abstract Bundle getFragmentArguments();

    @Override
    public void onBackPressed() {
        // Back does not fall through to the platform default here; closing is left to the
        // fragment's finish.
        mFragment.finish();
    }
    
    @Override
    public void finish() {
     super.finish();
     overridePendingTransition(R.anim.activity_fade_in_anim, R.anim.activity_fade_out_anim);
    }

	public Toolbar getToolBar() {
		return toolBar;
	}

}
