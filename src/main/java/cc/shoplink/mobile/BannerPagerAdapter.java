package cc.shoplink.mobile;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Pages of the landing banner slider: one landing_slider page per image, loaded by URL. A tap
 * opens the banner's link the way the landing navi links open.
 * bannerSize ("WIDTHxHEIGHT") is applied by LandingFragment to the slider's parent; each page
 * fills the pager.
 */
public class BannerPagerAdapter extends PagerAdapter {

    private String logTag = "*>BannerPagerAdapter";
    private Context context;
    private ArrayList<String> images;
    private ArrayList<String> links;

    public BannerPagerAdapter(Context context, ArrayList<String> images, ArrayList<String> links, String bannerSize) {
        this.context = context;
        this.images = images;
        this.links = links;
        Log.d(logTag, "banners:" + images.size() + " size:" + bannerSize);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.landing_slider, container, false);
        ImageView bannerImg = (ImageView) page.findViewById(R.id.bannerImg);

        Glide.with(context.getApplicationContext())
                .load(images.get(position))
                .into(bannerImg);

        bannerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the main page's link handler: a byapps://bannerLink?<rid> posts the banner's points there
                MainActivity main = (MainActivity) MainActivity.appContext;
                main.viewPager.setCurrentItem(1);
                main.mainFragment.openLink(links.get(position), true);
            }
        });

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
