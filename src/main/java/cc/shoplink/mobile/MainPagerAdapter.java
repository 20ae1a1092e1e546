package cc.shoplink.mobile;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * With 2 pages: page 0 the landing page, page 1 the main web view. With 1 page: only the main
 * web view. Both fragments are made at once, so they can be read before the pager shows them.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private int pageCount;
    private FragmentMain mainFragment;
    private LandingFragment sideFragment;

    public MainPagerAdapter(FragmentManager fm, int count) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pageCount = count;
        mainFragment = new FragmentMain();
        if (pageCount == 2) sideFragment = new LandingFragment();
    }

    @Override
    public Fragment getItem(int position) {
        if (pageCount == 2 && position == 0) return sideFragment;
        return mainFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    public FragmentMain getMainFragment() {
        return mainFragment;
    }

    public LandingFragment getSideFragment() {
        return sideFragment;
    }
}
