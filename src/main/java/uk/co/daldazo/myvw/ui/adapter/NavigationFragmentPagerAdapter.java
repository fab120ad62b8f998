/*
 * Supplies one fragment per NavItem to a view pager, built from the item's image, car status and
 * background colour. getItemPosition returns POSITION_NONE, so after notifyDataSetChanged every
 * page is rebuilt from the current list.
 */
package uk.co.daldazo.myvw.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.model.NavItem;
import uk.co.daldazo.myvw.ui.fragment.NavigationBackgroundPagerFragment;

public class NavigationFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private List<NavItem> navItems = new ArrayList<>();

    public NavigationFragmentPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    /**
     * Replaces the list reference; a null list gives a count of 0.
     */
    public void setNavItems(List<NavItem> navItems) {
        this.navItems = navItems;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "count " + position;
    }

    @Override
    public Fragment getItem(final int position) {
        NavItem navItem = navItems.get(position);
        return NavigationBackgroundPagerFragment.newInstance(navItem.getImage(), navItem.getCarStatus(), navItem.getBackgroundColor());
    }

    public void setItem(int position, NavItem item) {
        // Replaces in place; the position must already exist in the list.
        navItems.set(position, item);
    }

    @Override
    public int getCount() {
        return navItems == null || navItems.isEmpty() ? 0 : navItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
