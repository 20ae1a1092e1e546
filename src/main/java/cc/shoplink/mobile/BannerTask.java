/*
 * Timer callback that posts a BannerAdvance to the banner pager, because Timer runs on its own
 * thread and views must change on the UI thread.
 */
package cc.shoplink.mobile;

import java.util.ArrayList;
import java.util.TimerTask;

class BannerTask extends TimerTask {
    final LandingFragment fragment;
    final ArrayList items;
    BannerTask(LandingFragment fragment, ArrayList items) {

        this.fragment = fragment;
        this.items = items;
    }
    @Override
    public void run() {
        fragment.bannerPager.post(new BannerAdvance(this));
    }
}
