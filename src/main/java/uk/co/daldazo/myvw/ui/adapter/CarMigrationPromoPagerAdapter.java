/*
 * Shows one promo page per row of a resource-id table, each row holding a title string id, a
 * message string id and an image drawable id, in that order. ViewPager asks instantiateItem for a
 * page, which inflates the view, attaches it and returns it as the page key. isViewFromObject
 * matches pages by identity, and destroyItem detaches the same view.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import uk.co.daldazo.myvw.R;

/**
 * Pager adapter for the car migration promo carousel. Each item is {title string, message string, image drawable}.
 */
public class CarMigrationPromoPagerAdapter extends PagerAdapter {

    private Context context;
    private final int[][] mItems;

    /**
     * The array is kept by reference, not copied. Every row needs at least three entries, because
     * binding a page reads indexes 0, 1 and 2.
     */
    public CarMigrationPromoPagerAdapter(Context context, int[][] items) {
        this.context = context;
        mItems = items;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.list_item_car_migration_promo, container, false);
        ((TextView) layout.findViewById(R.id.migration_promo_title)).setText(mItems[position][0]);
        ((TextView) layout.findViewById(R.id.migration_promo_message)).setText(mItems[position][1]);
        ((ImageView) layout.findViewById(R.id.migration_promo_image)).setImageResource(mItems[position][2]);
        // PagerAdapter does not attach the page itself, so it must be added to the container here
        // before it is returned as the key.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
