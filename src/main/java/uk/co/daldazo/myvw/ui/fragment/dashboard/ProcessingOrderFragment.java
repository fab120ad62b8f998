/*
 * Shows an ordered car's progress as a list of steps, each marked complete, selected or normal
 * against the current phase. A header above the list shows the step number, the lead-time
 * statement, the step title and an image for that phase. As the list scrolls, the host activity's
 * toolbar background fades from transparent to solid in step with how far the header has moved.
 * initViewControllers depends on mCurrentPhase and mLeadTimeStatement having been read by
 * getExtras.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.YourOrderItem;
import uk.co.daldazo.myvw.ui.activity.dashboard.OrderedCarContentActivity;
import uk.co.daldazo.myvw.ui.adapter.YourOrderAdapter;
import uk.co.daldazo.myvw.ui.customview.VWStepIndicator;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;

public class ProcessingOrderFragment extends VWFragment implements AbsListView.OnScrollListener {

    private static final String KEY_LEAD_TIME_STATEMENT = "deliveryLeadTimeStatement";
    private static final String KEY_CURRENT_PHASE = "currentPhase";
    private static final String KEY_HEADER_IMAGE = "headerImage";
    /**
     * One-based phase number; a value below 1 means no step is current.
     */
    private int mCurrentPhase;
    private String mLeadTimeStatement;
    private TextView mHeaderTitle;
    private TextView mHeaderSubTitleCopy;
    private TextView mHeaderTitleCopy;
    private View mListHeader;
    private int mBackgroundColor;
    /**
     * Measured height of the whole header; onScroll uses it as the scrolled distance once the
     * header row is off screen.
     */
    private float mHeroHeight;
    /**
     * Measured height of the header image; 66% of it is the distance over which the toolbar fades
     * in.
     */
    private float mHeroImageHeight;

    public static ProcessingOrderFragment newInstance(int currentPhase, String leadTimeStatement, String headerImage) {
        ProcessingOrderFragment fragment = new ProcessingOrderFragment();
        Bundle args = new Bundle();
        args.putString(KEY_LEAD_TIME_STATEMENT, leadTimeStatement);
        args.putInt(KEY_CURRENT_PHASE, currentPhase);
        args.putString(KEY_HEADER_IMAGE, headerImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initViewControllers(View v, Bundle savedInstanceState) {
        ArrayList<YourOrderItem> steps = new ArrayList<>();
        String[] processSteps = getResources().getStringArray(R.array.ordered_car_process_steps);
        // One-based loop. Example: with five steps and phase 3, steps 1 and 2 are COMPLETE, step 3
        // is SELECTED, and steps 4 and 5 are NORMAL.
        for(int x = 1; x <= processSteps.length; x++) {
            VWStepIndicator.State state = VWStepIndicator.State.NORMAL;
            if(x < mCurrentPhase) {
                state = VWStepIndicator.State.COMPLETE;
            }
            if(x == mCurrentPhase) {
                state = VWStepIndicator.State.SELECTED;
            }
            steps.add(new YourOrderItem(processSteps[x - 1], state));
        }
        mBackgroundColor = getResources().getColor(R.color.your_order_background);
        YourOrderAdapter adapter = new YourOrderAdapter(getActivity(), 0, steps);
        ListView listView = (ListView) v.findViewById(R.id.order_processing_list);

        // Returning here leaves the list with no adapter, no header and no scroll listener, so
        // onScroll never runs with a null mListHeader.
        if(mCurrentPhase < 1) {
            return;
        }

        String[] stepsTitles = getResources().getStringArray(R.array.order_tracking_steps_title);

        mListHeader = View.inflate(getContext(), R.layout.processing_order_list_header, null);
        mHeaderTitle = (TextView) mListHeader.findViewById(R.id.header_title);
        mHeaderTitle.setText(getString(R.string.step) + " " + mCurrentPhase);

        mHeaderSubTitleCopy = (TextView) mListHeader.findViewById(R.id.header_subtitle);
        mHeaderSubTitleCopy.setText(mLeadTimeStatement);

        mHeaderTitleCopy = (TextView) mListHeader.findViewById(R.id.header_copy_title);
        // The phase indexes the title and image arrays at phase minus one, so a phase larger than
        // either array throws.
        mHeaderTitleCopy.setText(stepsTitles[mCurrentPhase - 1]);
        listView.addHeaderView(mListHeader);

        listView.setAdapter(adapter);

        TypedArray headerImages = getResources().obtainTypedArray(R.array.vdt_header_images);
        ImageView header = (ImageView) mListHeader.findViewById(R.id.header_title_image);
        // Falls back to -1 when the array has no resource at that index.
        header.setImageResource(headerImages.getResourceId(mCurrentPhase - 1, -1));
        headerImages.recycle();

        // Measured before layout so that both heights are known before the first scroll callback.
        mListHeader.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mHeroImageHeight = header.getMeasuredHeight();
        mHeroHeight = mListHeader.getMeasuredHeight();

        listView.setOnScrollListener(this);
    }

    @Override
    public void getExtras() {
        super.getExtras();
        mCurrentPhase = getArguments().getInt(KEY_CURRENT_PHASE);
        mLeadTimeStatement = getArguments().getString(KEY_LEAD_TIME_STATEMENT);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * When the header row is visible, the distance scrolled is minus its top. Past the header, it
     * is estimated as the header height plus firstVisibleItem times the list's height. Alpha is
     * that distance over 66% of the image height, capped at 1. Example: image height 300 and
     * header top -99 give 99 / 198 = 0.5, which becomes an alpha component of 127.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        float endScroll;
        if (firstVisibleItem == 0) {
            endScroll = -mListHeader.getTop();
        } else {
            endScroll = mHeroHeight + (firstVisibleItem * view.getHeight());
        }
        float calculatedAlpha = (endScroll / (mHeroImageHeight*0.66f));
        if (calculatedAlpha > 1) {
            calculatedAlpha = 1.0f;
        }

        int alphaColor = ColorUtils.setAlphaComponent(mBackgroundColor, (int) (255 * calculatedAlpha));
        ((OrderedCarContentActivity) getActivity()).setToolbarBackgroundColor(alphaColor);

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_order_procesing;
    }

}
