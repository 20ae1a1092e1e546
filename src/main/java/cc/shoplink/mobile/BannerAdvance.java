/*
 * Advances the banner pager one page, wrapping after the last, but only while the fragment's
 * bannerAutoPlay is true.
 */
package cc.shoplink.mobile;

class BannerAdvance implements Runnable{
    final BannerTask task;

    BannerAdvance(BannerTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        if (task.fragment.bannerAutoPlay) {
            task.fragment.bannerIndex = task.fragment.bannerPager.getCurrentItem() + 1;
            // Example: with three banners and current item 2, the index becomes 3, which equals
            // the size and wraps to 0.
            if (task.fragment.bannerIndex == task.items.size()) {
                task.fragment.bannerIndex = 0;
            }

            task.fragment.bannerPager.setCurrentItem(task.fragment.bannerIndex);
        }
    }
}
