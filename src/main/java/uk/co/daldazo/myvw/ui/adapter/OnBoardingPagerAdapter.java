/*
 * Pages onboarding text, one page per row of mTexts. Each row holds two string resource IDs, the
 * title at index 0 and the body at index 1. The inflated page view is itself the key object, so
 * isViewFromObject compares identity and destroyItem removes that view.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import uk.co.daldazo.myvw.R;

public class OnBoardingPagerAdapter extends PagerAdapter {

    private Context context;
    private final int[][] mTexts;

    public OnBoardingPagerAdapter(Context context, int[][] texts) {
        this.context = context;
        mTexts = texts;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.onboarding_pager_item, container, false);
        ((TextView)layout.findViewById(R.id.onBoardingItemTitle)).setText(mTexts[position][0]);
        ((TextView)layout.findViewById(R.id.onBoardingItemBody)).setText(mTexts[position][1]);
        // The pager expects instantiateItem to add the page view itself.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // One page per row of the texts array.
        return mTexts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


}
