package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.NavItem;
import uk.co.daldazo.myvw.ui.activity.dashboard.AbstractDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarDashboardActivity;
import uk.co.daldazo.myvw.ui.adapter.DashboardAdapter;
import uk.co.daldazo.myvw.ui.utils.Animations;
import uk.co.daldazo.myvw.util.DeviceUtils;

/**
 * Base for dashboard screens: a hero header above a menu list. The enter and exit animations
 * differ between the single-pane and dual (split) layouts.
 */
public abstract class AbstractDashboardFragment extends AbstractStickyHeaderFragment implements AdapterView.OnItemClickListener {

    /**
     * Member variables
     */
    protected DashboardAdapter mListAdapter;
    /**
     * Menu labels from getDataArray(). This is filled by getData() while the adapter is set up.
     */
    protected String[] mListData;
    protected View gradientFillBackground;

    /**
     * Constants
     */
    protected static final int ANIM_DELAY = DeviceUtils.isTablet() ? 250 : 100;
    /**
     * Duration in ms shared by every enter and exit animator, so the animations in one transition
     * finish together.
     */
    protected static final int ANIM_DURATION = 500;
    /**
     * Height in pixels of the visible window frame, measured just before the first draw. In
     * single-pane mode the hero starts the enter animation at this height.
     */
    protected int maxHeight;
    protected int[] screenSize;

    /**
     * One-shot: it removes itself, so the enter animation starts exactly once, after layout has
     * measured mHeroView. Returning true lets that frame draw.
     */
    protected ViewTreeObserver.OnPreDrawListener heroViewPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {

            Window window = mActivity.getWindow();
            Rect r = new Rect();
            View view = window.getDecorView();
            view.getWindowVisibleDisplayFrame(r);

            // Excludes the status bar. For example, a frame with top 24 and bottom 1920 gives
            // 1896.
            maxHeight = r.bottom - r.top;

            mHeroView.getViewTreeObserver().removeOnPreDrawListener(this);
            runEnterAnimation();
            return true;
        }
    };

    /**
     * Initialises the fragment view
     *
     * @param rootView          The current fragment view
     * @param savedInstanceState Saved instance state information
     */
    @Override
    public void initViewControllers(View rootView, Bundle savedInstanceState) {
        super.initViewControllers(rootView, savedInstanceState);

        gradientFillBackground = rootView.findViewById(R.id.gradient_fill);

        /**
         * Setup list view
         */
        mListView.setOnItemClickListener(this);
        gradientFillBackground.setVisibility(View.GONE);

        /**
         * Setup adapter
         */
        mListAdapter = new DashboardAdapter(mActivity, R.layout.dashboard_list_row, getData());
        mListView.setAdapter(mListAdapter);
        mListView.setItemChecked(1, true);

        /**
         * Getting the screen size
         */
        screenSize = DeviceUtils.getScreenDimensions(getActivity());

        /**
         * Check if tablet
         */
        if(DeviceUtils.isTablet()) {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            if(heroBitmap != null) {
                heroImageView.setImageBitmap(heroBitmap);
            }
        }

        /**
         * Check bundle if created
         */
        if(savedInstanceState == null) {
            // First creation only: the list is hidden and the gradient shown until the enter
            // animation runs. Tablets never use the gradient.
            gradientFillBackground.setVisibility(DeviceUtils.isTablet() ? View.GONE : View.VISIBLE);
            mListView.setVisibility(View.GONE);

            /**
             * Delay the animation until the view has been measured
             */
            mHeroView.getViewTreeObserver().addOnPreDrawListener(heroViewPreDrawListener);
        }
        else {

            // On recreation the enter animation is skipped, so the final sizes are applied
            // directly.
            int screenWidth = screenSize[0];

            /**
             * Check if split screen
             */
            if(CarDashboardActivity.IS_DUAL_MODE) {
                View leftView = getActivity().findViewById(R.id.dashboard_content_left);
                // The left pane gets 35% of the screen width, the same as the dual-mode enter
                // animation's end width. For example, a width of 1600 px gives 560 px.
                leftView.getLayoutParams().width = (int) (screenWidth * 0.35f);
                leftView.requestLayout();
            }

            mHeroView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.dashboard_hero_layout_height);
            mHeroView.requestLayout();
        }

        // The MATRIX scale type is needed for the matrix set by Animations.setHeaderImageMatrix()
        // to take effect.
        heroImageView.setScaleType(ImageView.ScaleType.MATRIX);
        heroImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener() exists from API 16; older versions have only the
                // deprecated name. Removing the listener means the matrix is set once, after the
                // first layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    heroImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else {
                    heroImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                setInitialHeroImagePosition();
            }
        });
    }


    /**
     * This gets the menu data for the adapter and populates the data to be parsed to the adapter
     */
    public List<NavItem> getData() {
        List<NavItem> data = new ArrayList<>();

        mListData = getDataArray();

        for (String aMenu : mListData) {
            data.add(new NavItem(aMenu));
        }

        return data;
    }

    /**
     * This method runs the enter animation when the activity is initially launched. Checks whether or not
     * the app is running as a dual screen and if so handles the animation accordingly. Also runs the
     * fade out animation for the grey background view and if not running in dual screen mode runs the float
     * height animation for the list view
     */
    protected void runEnterAnimation() {

        // Both stay null in dual mode. They are passed to the animator only in single-pane mode.
        PropertyValuesHolder newHeightAnimation = null, listAnimator = null;

        /**
         * Check if dual screen
         */
        if(CarDashboardActivity.IS_DUAL_MODE) {

            View mContentEnd = getActivity().findViewById(R.id.dashboard_content_left);
            final int[] mScreenBounds = DeviceUtils.getScreenDimensions(getActivity());

            mListView.setVisibility(View.VISIBLE);

            float endHeight = getActivity().getResources().getDimension(R.dimen.dashboard_hero_layout_height);
            float endWidth = ((float) mScreenBounds[0]) * 0.35f;

            Animations.DashboardAnimation a = new Animations.DashboardAnimation(mContentEnd, mHeroView, mContentEnd.getWidth(), endWidth, mContentEnd.getHeight(), endHeight);
            a.setInterpolator(new DecelerateInterpolator());
            a.setStartOffset(ANIM_DELAY);
            a.setDuration(ANIM_DURATION);
            a.setFillAfter(true);
            mContentEnd.startAnimation(a);

        } else {
            mListView.setVisibility(View.VISIBLE);
            mListView.setPivotX(0);
            mListView.setPivotY(0);
            mListView.setTranslationX(0);
            // The list starts half a window height below its place and slides up to 0 while the
            // hero shrinks.
            mListView.setTranslationY(maxHeight / 2);

            mHeroView.getLayoutParams().height = maxHeight;
            // The hero shrinks from the full window height to its laid-out height. The evaluator
            // writes the layout height on every frame.
            newHeightAnimation = PropertyValuesHolder.ofObject("hero", getHeroImageEvaluator(mHeroView), maxHeight, mHeroView.getHeight());
            listAnimator = PropertyValuesHolder.ofFloat("height", maxHeight / 2, 0);
        }

        /**
         * Gradient background
         */
        PropertyValuesHolder alphaAnimation = PropertyValuesHolder.ofFloat("alpha", 1, 0);

        /**
         * Main animator
         */
        ValueAnimator mainAnimator = null;
        if(CarDashboardActivity.IS_DUAL_MODE) {
            mainAnimator = ValueAnimator.ofPropertyValuesHolder(alphaAnimation);
        }
        else {
            mainAnimator = ValueAnimator.ofPropertyValuesHolder(alphaAnimation, newHeightAnimation, listAnimator);
        }

        mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // "alpha" is present in both modes. "height" exists only in single-pane mode, so
                // it is read only there.
                float alpha = (float) animation.getAnimatedValue("alpha");

                gradientFillBackground.setAlpha(alpha);

                if(!CarDashboardActivity.IS_DUAL_MODE) {
                    float height = (float) animation.getAnimatedValue("height");
                    mListView.setTranslationY(height);
                }
            }
        });
        mainAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                gradientFillBackground.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mainAnimator.setStartDelay(ANIM_DELAY);
        mainAnimator.setDuration(ANIM_DURATION);
        mainAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mainAnimator.start();
    }

    /**
     * This runs the exit animation when the app is closed down or the back button is pressed.
     */
    protected void runExitAnimation() {
        // The steps below need getActivity() and resources, which are unavailable once the
        // fragment is detached.
        if (!this.isAdded()) {
            return;
        }

        final Activity activity = getActivity();

        /**
         * If dual screen just call finish activity
         */
        if(CarDashboardActivity.IS_DUAL_MODE) {
            // Dual mode has no exit animation.
            activity.finish();
            return;
        }

        final int mScreenHeight = DeviceUtils.getScreenDimensions(getContext())[1];
        // The hero grows back from its current height to the full screen height, reversing the
        // enter animation.
        ValueAnimator scheduleAnimator = ValueAnimator.ofObject(getHeroImageEvaluator(mHeroView), mHeroView.getHeight(), mScreenHeight);
        scheduleAnimator.setDuration(ANIM_DURATION);
        scheduleAnimator.start();

        PropertyValuesHolder scheduleLayout = PropertyValuesHolder.ofFloat("layout", mHeroView.getTranslationY(), 0f);
        PropertyValuesHolder iconLayout = PropertyValuesHolder.ofFloat("image", heroImageView.getTranslationY(), 0f);

        ValueAnimator po = ValueAnimator.ofPropertyValuesHolder(scheduleLayout, iconLayout);
        po.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mHeroView.setTranslationY((float) animation.getAnimatedValue("layout"));
                heroImageView.setTranslationY((float) animation.getAnimatedValue("image"));
            }
        });
        po.setDuration(ANIM_DURATION);
        po.start();

        if(mActivity instanceof AbstractDashboardActivity) {
            Toolbar toolBar = ((AbstractDashboardActivity) mActivity).getToolBar();
            if(toolBar != null) {
                ObjectAnimator toolbarAnimator = ObjectAnimator.ofFloat(toolBar, View.ALPHA, 1.0f, 0.0f);
                toolbarAnimator.setDuration(ANIM_DURATION);
                toolbarAnimator.start();
            }
        }

        ObjectAnimator loadingAnimator = ObjectAnimator.ofFloat(gradientFillBackground, View.ALPHA, 0f, 1f).setDuration(ANIM_DURATION);
        loadingAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                gradientFillBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The activity finishes only when the gradient fade-in ends. The other exit
                // animators use the same duration and no delay, so they are done by then.
                activity.finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        loadingAnimator.setInterpolator(new DecelerateInterpolator());
        loadingAnimator.start();
    }

    /**
     * Returns the hero image intro evaluator (to be implemented by child class)
     */
    protected abstract IntEvaluator getHeroImageEvaluator(View heroView);

    /**
     * Sets the initial hero image position
     */
    protected void setInitialHeroImagePosition() {
        Animations.setHeaderImageMatrix(heroImageView, true);
    }

    /**
     * This gets the list data to display in the hero list menu (the data is returned from
     * the child instance).
     */
    protected abstract String[] getDataArray();

    /**
     * Call this to finish the activity with an animation
     */
    public void finish() {
        // Callers finish through this so that the exit animation runs first.
        runExitAnimation();
    }

    /**
     * This is the custom IntEvaluator for the hero view. This is to dynamically keep the image in the
     * centre of the hero image as it shrinks. It uses the evaluator to do this so that it can be animated alongside
     * other animations such as fading in the list views.
     */
    public class HeightEvaluator extends IntEvaluator {

        private View view;
        private ImageView imageView;

        public HeightEvaluator(View attachedView) {
            this.view = attachedView;
            imageView = (ImageView) attachedView.findViewById(R.id.hero_image);
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {

            // Evaluation has a side effect: the interpolated height is applied to the view's
            // layout on every frame.
            int height = super.evaluate(fraction, startValue, endValue);

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);

            // The image matrix is recomputed after each height change so the image stays centred.
            Animations.setHeaderImageMatrix(imageView);
            return height;
        }
    }
}
