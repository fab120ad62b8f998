/*
 * Builds a list screen whose hero view (an image plus a text overlay) follows the list's first
 * row. While that row is in view, the hero moves up with it, the image moves back by a fraction of
 * that distance to give a parallax effect, and the overlay fades out. initViewControllers must run
 * first: it finds the views, adds the subclass's header row, registers this fragment as the scroll
 * listener and starts showing the hero image. Subclasses supply the list id and header layout, and
 * may change the parallax factor.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.rest.NetworkManager;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;

/**
 * List fragment with a hero image header that scrolls with a parallax effect
 * and fades out its text overlay while the list is scrolled.
 */
public abstract class AbstractStickyHeaderFragment extends VWFragment implements AbsListView.OnScrollListener {

    protected ListView mListView;
    protected VWActivity mActivity;
    protected View listHeader;
    protected View mHeroView, mOrderedCarPlay, mOrderedVideoOverlay;
    protected String heroImageUrl;
    protected Bitmap heroBitmap;
    protected NetworkImageView heroImageView;
    protected ViewGroup heroImageLayout;
    protected View mHeroTextOverlayLayout;
    /**
     * 56dp converted to pixels; the hero stops moving once only this much of it is still on
     * screen.
     */
    private int toolbarHeight;

    @Override public void getExtras() {
        super.getExtras();
        if (getArguments() != null) {
            // May stay null, in which case no hero image is loaded unless a cached bitmap is
            // stored under a null key.
            heroImageUrl = getArguments().getString("hero_image_url");
        }
    }

    @Override public void initViewControllers(View view, Bundle savedInstanceState) {
        mActivity = (VWActivity) getActivity();
        toolbarHeight = DeviceUtils.dpToPx(getActivity(), 56f);
        mListView = (ListView) view.findViewById(getListId());
        mHeroView = view.findViewById(R.id.dashboard_hero_view);
        heroImageLayout = (ViewGroup) view.findViewById(R.id.hero_animated_image_layout);
        mHeroTextOverlayLayout = view.findViewById(R.id.dashboardHeroTextOverlayLayout);
        mOrderedCarPlay = view.findViewById(R.id.ordered_car_video_play);
        mOrderedVideoOverlay = view.findViewById(R.id.ordered_car_video_overlay);
        // Keeps an image view a subclass may already have assigned.
        if (heroImageView == null) {
            heroImageView = (NetworkImageView) view.findViewById(R.id.hero_image);
        }
        // Inflated with the list as parent only for layout params (attach is false); addHeaderView
        // then puts it at position 0, whose top onScroll tracks.
        listHeader = LayoutInflater.from(mActivity).inflate(getListHeaderResId(), mListView, false);
        mListView.addHeaderView(listHeader);
        mListView.setOnScrollListener(this);
        // A bitmap already in the shared image cache is shown at once; otherwise the URL is loaded
        // through the image loader using the MATRIX scale type.
        heroBitmap = NetworkManager.getInstance().getImageCache().getBitmap(heroImageUrl);
        if (heroBitmap != null) {
            heroImageView.setImageBitmap(heroBitmap);
        } else if (heroImageUrl != null) {
            heroImageView.setScaleType(ImageView.ScaleType.MATRIX);
            heroImageView.setImageUrl(heroImageUrl, NetworkManager.getInstance().getImageLoader());
        }
    }

    /**
     * With 0.5 and childTop -100, the hero moves up 100px while the image inside it moves down
     * 50px, so the image travels up only 50px on screen.
     */
    protected float heroImageParallaxScrollFactor() {
        return 0.5f;
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    protected abstract int getListId();

    protected abstract int getListHeaderResId();

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Translations are only updated while the header row is visible; otherwise the last values
        // stay.
        if (mListView.getFirstVisiblePosition() == 0) {
            View firstChild = mListView.getChildAt(0);
            if (firstChild == null) {
                return;
            }
            if (mHeroView == null) {
                return;
            }
            int childTop = firstChild.getTop();
            // Negative pixel limit; for example, a 300px hero with a 150px toolbar gives -150.
            int allowedOffset = -(mHeroView.getMeasuredHeight() - toolbarHeight);
            // Once the row scrolls past the limit, updates stop and the hero stays where it last
            // was.
            if (childTop >= allowedOffset) {
                if (mHeroTextOverlayLayout != null) {// fade out text overlay
                    // alpha = (allowedOffset - childTop) / allowedOffset; with a limit of -150,
                    // childTop 0 gives 1, -75 gives 0.5 and -150 gives 0.
                    mHeroTextOverlayLayout.setAlpha(1f / allowedOffset * (allowedOffset - childTop));
                }
                mHeroView.setTranslationY(childTop);
                heroImageView.setTranslationY(childTop * -heroImageParallaxScrollFactor());
            }
        }
    }

}
