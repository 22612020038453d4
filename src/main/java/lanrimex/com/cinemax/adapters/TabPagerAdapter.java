/*
 * Feeds a ViewPager with fragments and tab titles added in order through addFragment, so position
 * n returns the nth fragment and its title.
 */
package lanrimex.com.cinemax.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter holding fragments together with their tab titles.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * These are parallel lists kept the same length by addFragment, so getPageTitle is valid for
     * every position getCount allows.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();


    public TabPagerAdapter(FragmentManager manager){
        super(manager);
    }

    public void addFragment(Fragment fragment, String title){
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public Fragment getItem (int position) {
        return fragments.get(position);
    }

    public CharSequence getPageTitle (int position) {
        return titles.get(position);
    }
}
