/*
 * Builds a landing screen from server replies: a header with navigation icons, logo and badges, an
 * auto-sliding banner pager with dot tabs, and a grid of products loaded page by page.
 * onViewCreated wires the views and requests page "1". loadLanding posts a form request and hands
 * any non-empty reply to applyLandingData, which sets titles and banner on page "1" and sets the
 * header, nextPage and products on every reply. Scroll listeners request nextPage when the view
 * nears the end, and canLoadMore blocks a second request until a reply, parse failure or network
 * error resets it. A Timer with BannerTask and BannerAdvance turns the banner pages while
 * bannerAutoPlay is true.
 */
package cc.shoplink.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingFragment extends Fragment {

    private Context context;
    private String logTag = "*>FragmentLanding";
    /**
     * Either "_w" when the header color is dark, or empty. It is appended to a navi key to pick
     * the white or default icon from iconMap.
     */
    private String naviSuffix;
    /**
     * Page to request next, taken from the server's "next" field. "1" reloads from the top, and
     * "0" means no more pages, which loadLanding and the scroll listeners both refuse.
     */
    private String nextPage = "1";
    private RecyclerView recyclerView;
    /**
     * Static, so it holds the view of the most recently created instance; most lookups in this
     * class go through it.
     */
    public static ViewGroup rootView;
    private ProductListAdapter landingAdapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Maps a navi key, with or without the "_w" suffix, to its drawable. It is filled in
     * onViewCreated and read in applyLandingData.
     */
    private Map<String, Integer> iconMap = new HashMap<String, Integer>();

    /**
     * Keys taken from navi_left and navi_right; updateBadges passes them to updateBadge as the
     * badge type. An empty key hides the badge.
     */
    public String leftNaviKey = "";
    public String rightNaviKey = "";
    /**
     * Guard against overlapping page requests. The scroll listeners clear it before loading, and
     * it is set again after a parsed reply, a parse failure or a network error.
     */
    public boolean canLoadMore = true;

    ViewPager bannerPager;
    /**
     * Cleared by page scrolling and set again when a page is selected or the scroll state changes;
     * BannerAdvance reads it before turning the page.
     */
    boolean bannerAutoPlay = true;       //배너 자동 슬라이드 여부
    /**
     * Written by BannerAdvance as the current item plus one, wrapped to 0.
     */
    public int bannerIndex = 0;                   //배너 현재 표시 인덱스
    /**
     * Assigned only when banners are shown; until then it stays null, and onConfigurationChanged
     * swallows the resulting exception.
     */
    private RelativeLayout sliderParent;         //배너영역(부모 레이아웃)
    /**
     * Cancelled in onDestroy and before each replacement.
     */
    private Timer bannerTimer;                   //배너 자동 슬라이드 타이머

    public LandingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without the cancel, the Timer thread would keep posting BannerAdvance to the pager after
        // the fragment is gone.
        if (bannerTimer != null) bannerTimer.cancel();
    }

    /**
     * Shows a count badge for a navi key. News, push, coupon, cart and viewed each read their own
     * stored count; settings shows news plus push plus coupon; any other key hides the badge.
     * Example: news 2, push 1 and coupon 0 give settings a badge of 3.
     */
    private void updateBadge(TextView badgeView, String type) {
        if (badgeView == null) return;
        if (type.equals("news") ||
                type.equals("push") ||
                type.equals("coupon") ||
                type.equals("cart") ||
                type.equals("viewed") ||
                type.equals("settings")) {

            int changeNum = 0;

            int newsNum = Prefs.getInt(getContext(), "badge_news", 0);
            int pushNum = Prefs.getInt(getContext(), "badge_push", 0);
            int couponNum = Prefs.getInt(getContext(), "badge_coupon", 0);
            int cartNum = Prefs.getInt(getContext(), "badge_cart", 0);
            int viewedNum = Prefs.getInt(getContext(), "badge_viewed", 0);

            changeNum = newsNum+pushNum+couponNum;

            if (type.equals("news")) changeNum = newsNum;
            if (type.equals("push")) changeNum = pushNum;
            if (type.equals("coupon")) changeNum = couponNum;
            if (type.equals("cart")) changeNum = cartNum;
            if (type.equals("viewed")) changeNum = viewedNum;

            if (type.equals("settings")) changeNum = newsNum+pushNum+couponNum;

            // A count of zero or less hides the badge instead of showing "0".
            if (changeNum > 0) {
                badgeView.setText(String.valueOf(changeNum));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        } else {

            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses one landing reply. Page "1" clears the product list and sets the sort titles and the
     * banner; every page sets the header color, navi icons, logo and nextPage, and appends
     * products when products_group_use is "Y". A missing required key such as navi_set, navi_left,
     * navi_right or next throws JSONException, and everything after it is skipped.
     */
    private void applyLandingData ( String jsonStr, final String next) {
        // The list is cleared before parsing, so a failed page-1 parse leaves an empty list.
        if (next.equals("1")) landingAdapter.clearItems();
        try {
            JSONObject jsonObj = new JSONObject( jsonStr );
            JSONArray jsonArray = jsonObj.getJSONArray("products");

            String productsGroupUse = "N";
            // An absent or empty products_group_use counts as "N", which hides the sort tabs and
            // adds no products.
            if (jsonObj.has("products_group_use") && !(jsonObj.getString("products_group_use")).equals("")) {
                productsGroupUse =  jsonObj.getString("products_group_use") ;
            }

            RelativeLayout naviHeader = (RelativeLayout) rootView.findViewById(R.id.naviHeader);

            if (next.equals("1")) {
                String alignTitle = "BEST";
                // The title defaults to "BEST" when absent or empty, and align_title_use "N"
                // blanks it. The inline row and the pinned header copy get the same text.
                if (jsonObj.has("align_title") && !(jsonObj.getString("align_title")).equals("")) {
                    alignTitle =  jsonObj.getString("align_title") ;
                }


                if (jsonObj.has("align_title_use") && jsonObj.getString("align_title_use").equals("N")) {
                    alignTitle = "";
                }

                TextView txtAlignTitle = (TextView) rootView.findViewById(R.id.txtAlignTitle);
                txtAlignTitle.setText(alignTitle);

                TextView txtAlignTitleS = (TextView) rootView.findViewById(R.id.txtAlignTitleS);
                txtAlignTitleS.setText(alignTitle);

                //배너
                boolean bannerUse = false;
                // banner_use must be present and hold anything other than "N"; when it is absent,
                // no banner is shown.
                if (jsonObj.has("banner_use")) {
                    if (!jsonObj.getString("banner_use").equals("N")) bannerUse = true;
                }
                if (bannerUse && jsonObj.has("banner") && jsonObj.getJSONArray("banner").length() > 0) {
                    JSONArray jsonBannerArray = jsonObj.getJSONArray("banner");

                    ArrayList<String> bannerImgs = new ArrayList<String>();
                    ArrayList<String> bannerLinks = new ArrayList<String>();

                    // Links and images are kept in parallel lists, so index i of each belongs to
                    // the same banner. Every entry needs both keys, or the parse stops here.
                    for (int i = 0; i < jsonBannerArray.length(); i++) {
                        bannerLinks.add(jsonBannerArray.getJSONObject(i).getString("link"));
                        bannerImgs.add(jsonBannerArray.getJSONObject(i).getString("img"));
                    }

                    bannerPager = (ViewPager) rootView.findViewById(R.id.slider);

                    BannerPagerAdapter adapter = new BannerPagerAdapter(context, bannerImgs, bannerLinks, jsonObj.getString("banner_size"));
                    bannerPager.setAdapter(adapter);


                    //tab
                    TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
                    // Tabs are rebuilt so their count matches the banners. The first starts with
                    // the selected icon and the rest with the unselected one.
                    tabLayout.removeAllTabs();
                    TabLayout.Tab tab1 = tabLayout.newTab();
                    tab1.setIcon(R.drawable.landing_tab_bc);
                    tabLayout.addTab(tab1);

                    for (int i = 1; i < adapter.getCount(); i++) {
                        TabLayout.Tab tab2 = tabLayout.newTab();
                        tab2.setIcon(R.drawable.landing_tab_wc);
                        tabLayout.addTab(tab2);
                    }

                    // Clearing keeps listeners from earlier page-1 replies off the reused pager.
                    // It also removes the auto-play listener below, which is added again each
                    // time.
                    bannerPager.clearOnPageChangeListeners();
                    // Keeps the selected tab in step with the swiped page; the tab listener below
                    // does the reverse.
                    bannerPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

                    tabLayout.clearOnTabSelectedListeners();
                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabSelected(TabLayout.Tab tab) { //onTabSelected
                            tab.setIcon(R.drawable.landing_tab_bc);
                            bannerPager.setCurrentItem(tab.getPosition());
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) { //onTabUnselected
                            tab.setIcon(R.drawable.landing_tab_wc);
                        }
                    });

                    // sliderParent 길이 설정
                    final ViewGroup.LayoutParams sliderParam;
                    DisplayMetrics metrics;

                    sliderParent = (RelativeLayout) rootView.findViewById(R.id.sliderParent);

                    sliderParam = sliderParent.getLayoutParams();
                    metrics = getContext().getResources().getDisplayMetrics();

                    // banner_size holds width and height joined by "x". The height is scaled to
                    // the screen width in integer arithmetic before the float. Example: "720x360"
                    // on a 1080-pixel screen gives 1080*360/720 = 540.
                    String[] splitTags = jsonObj.getString("banner_size").split(Pattern.quote("x"));
                    float tmpScale = (metrics.widthPixels * (Integer.parseInt(splitTags[1]))) / Integer.parseInt(splitTags[0]);
                    sliderParam.width = metrics.widthPixels;
                    sliderParam.height = (int) tmpScale;

                    sliderParent.setLayoutParams(sliderParam);

                    //배너 자동 슬라이드
                    if (bannerTimer != null) bannerTimer.cancel();
                    bannerTimer = new Timer();

                    // First run after 5 s, then every 5 s. Each page-1 load that shows banners
                    // replaces the previous Timer.
                    bannerTimer.schedule(new BannerTask(this, bannerImgs),  5000 , 5000 );

                    // Until the first page selection, scroll callbacks leave bannerAutoPlay alone.
                    // After that, any page scroll clears it, and onPageSelected or
                    // onPageScrollStateChanged sets it again, so a pending BannerAdvance may skip
                    // one turn.
                    bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        private boolean firstScroll = true;

                        @Override
                        public void onPageScrolled(int state, float offset, int positionOffsetPixels) {
                            if (firstScroll) firstScroll = true;
                            else bannerAutoPlay = false;
                        }

                        @Override
                        public void onPageSelected(int position) {
                            bannerAutoPlay = true;
                            firstScroll = false;
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            bannerAutoPlay = true;
                        }
                    });

                    // When banners are shown and there are no product groups, the sort tabs are
                    // hidden and the scroll listener is replaced by one that does not toggle the
                    // pinned sort header.
                    if (productsGroupUse.equals("N")) {
                        LinearLayout llAligns = (LinearLayout) rootView.findViewById(R.id.landingAligns);
                        llAligns.setVisibility(View.GONE);

                        setupScrollListener(productsGroupUse);
                    }
                } else {
                    // Uses a local variable rather than the field, so the field keeps its earlier
                    // value, or null.
                    RelativeLayout sliderParent = (RelativeLayout) rootView.findViewById(R.id.sliderParent);
                    sliderParent.setVisibility(View.GONE);
                }
            }

            // Dark header colors choose the white "_w" icon variants. navi_set must be present
            // even when empty.
            naviSuffix = AppUtils.isDarkColor(jsonObj.getString("navi_set")) ? "_w" : "" ;

            // An empty navi_set keeps the layout's header color.
            if (!jsonObj.getString("navi_set").equals("")) {
                naviHeader.setBackgroundColor(Color.parseColor(jsonObj.getString("navi_set")));
            }

            if (!jsonObj.getString("navi_left").equals("")) {
                final ImageView landingNavi = (ImageView) rootView.findViewById(R.id.navi_left);

                String naviLeft = jsonObj.getString("navi_left");
                // navi_left is a key and an optional link joined by a literal "{}". Example:
                // "cart{}" splits to just "cart", so the link is empty and the key's own action
                // runs; any text after "{}" becomes the link.
                String[] naviParam = naviLeft.split(Pattern.quote("{}"));

                leftNaviKey = naviParam[0];

                // Keys without an icon entry keep the layout's image but still get the click
                // handler.
                if (iconMap.containsKey(leftNaviKey+naviSuffix)) landingNavi.setImageResource(iconMap.get(leftNaviKey+naviSuffix));

                setupNaviClick(landingNavi, rootView, naviParam.length > 1 ? naviParam[1] : "", leftNaviKey);
            }

            // Parsed the same way as navi_left, for the right button.
            if (!jsonObj.getString("navi_right").equals("")) {

                final ImageView landingNavi = (ImageView) rootView.findViewById(R.id.navi_right);

                String naviRight = jsonObj.getString("navi_right");
                String[] naviParam = naviRight.split(Pattern.quote("{}"));

                rightNaviKey = naviParam[0];

                if (iconMap.containsKey(rightNaviKey+naviSuffix)) landingNavi.setImageResource(iconMap.get(rightNaviKey+naviSuffix));

                setupNaviClick(landingNavi, rootView, naviParam.length > 1 ? naviParam[1] : "", rightNaviKey);
            }

            ImageView logoImg = (ImageView) rootView.findViewById(R.id.LogoImg);
            TextView logoTxt = (TextView) rootView.findViewById(R.id.logoTxt);

            // A logo URL replaces the text title. Otherwise the app name is shown, in white on a
            // dark header and black on a light one.
            if (jsonObj.has("logo") && !jsonObj.getString("logo").equals("") ) {
                Glide.with(context.getApplicationContext())
                        .load(jsonObj.getString("logo"))
                        .into(logoImg);

                logoTxt.setVisibility(View.GONE);
            } else {
                Boolean naviColChk = AppUtils.isDarkColor(jsonObj.getString("navi_set"));
                logoTxt.setText(R.string.app_name);

                logoImg.setVisibility(View.GONE);

                if (naviColChk) {
                    logoTxt.setTextColor(Color.WHITE);
                } else {
                    logoTxt.setTextColor(Color.BLACK);
                }
            }

            // "next" is required; a value of "0" stops further loads.
            nextPage = jsonObj.getString("next");

            // Products are appended only in grouped mode. Each needs title, price, link and img,
            // and img is stored under "thum".
            if (productsGroupUse.equals("Y")) {
                if (jsonArray.length() > 0 ) {

                    for (int i=0 ; i < jsonArray.length() ; i++) {
                        JSONObject objP = jsonArray.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("title", objP.getString("title"));
                        map.put("price", objP.getString("price"));
                        map.put("link", objP.getString("link"));
                        map.put("thum", objP.getString("img"));
                        // The index passed is the position within this reply, counting from 0 on
                        // every page.
                        landingAdapter.addItem(map, i);
                    }

                }
                landingAdapter.notifyDataSetChanged();
            } else {
                LinearLayout llAligns = (LinearLayout) rootView.findViewById(R.id.landingAligns);
                llAligns.setVisibility(View.GONE);
            }
            // Loading reopens only after the whole reply has been applied.
            canLoadMore = true;

            // Badges depend on leftNaviKey and rightNaviKey set above, so they refresh after every
            // reply.
            updateBadges();

        } catch (JSONException e) {
            // A failed parse lets the next scroll load again.
            canLoadMore = true;
        }
    }

    /**
     * Posts a form request for one page and passes a non-empty reply, with the same page value, to
     * applyLandingData. Volley calls the listeners on the main thread, where the views are
     * changed. Page "0" returns at once, so nothing is requested past the last page.
     */
    public void loadLanding(final String next) {

        if (next.equals("0")) return;

        String url = AppConfig.apiHost + "/API6.0/app_landing.php";
        Log.d(logTag, "url:"+url);

        // Read once here, so getParams, which Volley calls later, sends the language that was
        // current when the request was built.
        final String appLang = AppUtils.getLanguage(getContext());

        // The fields below go as a form body, which is why the Content-Type header is set.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonStr) {
                        // An empty body changes nothing, and canLoadMore keeps its value.
                        if (!jsonStr.equals("")) {
                            applyLandingData(jsonStr, next);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error lets the next scroll load again.
                canLoadMore = true;
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                // app_uid, byappsID (sent as mem_id), mem_type and app_gaid come from Prefs and
                // default to empty strings when unset.
                Map<String, String> map = new HashMap();

                map.put("app_id", "YOUR_APP_ID");
                map.put("next", next);
                map.put("app_uid", Prefs.getString(context, "app_uid", ""));
                map.put("app_os", "android");
                map.put("mem_id", Prefs.getString(context, "byappsID", ""));
                map.put("app_ver", AppUtils.getAppVersion(getContext()));
                map.put("app_lang", appLang);
                map.put("mem_type", Prefs.getString(context, "mem_type", ""));
                map.put("app_gaid", Prefs.getString(context, "app_gaid", ""));

                Log.d(logTag, map.toString());

                return map;
            }
        };

        // The reply arrives asynchronously, so a load started by scrolling stays blocked until a
        // listener or applyLandingData resets canLoadMore.
        RequestQueueProvider.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * Restarts from page "1", whose reply clears the list when it is applied. The spinner is
     * hidden at once, not when the reply arrives.
     */
    private void onRefresh() {
        nextPage = "1";
        loadLanding(nextPage);

        swipeRefresh.setRefreshing(false);
    }

    /**
     * Wires a navi button. With a link, the tap opens it through AppUtils.openUrl. Without one,
     * home and btnclose move the activity's vpPager to page 1, settings opens SettingsActivity,
     * and other keys do nothing.
     */
    private void setupNaviClick(ImageView landingNavi, View rootView, final String link, final String naviKey) {
        landingNavi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPager vpPager = getActivity().findViewById(R.id.vpPager);
                if (link.equals("")) {
                    if (naviKey.equals("home")) {
                        vpPager.setCurrentItem(1);
                    } else if (naviKey.equals("settings")) {

                        // Remembers the main web view's current URL for SettingsActivity, but only
                        // when the main view is ready.
                        if (AppUtils.isMainViewReady(getContext())) SettingsActivity.returnUrl = ((MainActivity)MainActivity.appContext).mainFragment.webView.getUrl();

                        Intent intent = new Intent(context, SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.putExtra("ani", "up");
                        startActivity(intent);
                    } else if (naviKey.equals("btnclose")) {
                        vpPager.setCurrentItem(1);
                    }
                } else {

                    AppUtils.openUrl(link, "", true);
                }
            }
        });
    }

    /**
     * Replaces the scroll listener set in onViewCreated with one that loads the next page near the
     * bottom and toggles the pinned sort header only when productsGroupUse is not "N".
     */
    private void setupScrollListener(final String productsGroupUse ) {
        final NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.landingScrollView);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = scrollView.getChildAt(0);

                try {
                    // diff is how far the content's bottom lies beyond the visible bottom plus
                    // productWrap's height. Example: with child bottom 3000, viewport 1000 and
                    // productWrap 800, diff reaches 0 once scrollY is 1200, which starts a load.
                    int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + v.findViewById(R.id.productWrap).getHeight()));

                    if (diff <= 0) {
                        if (!nextPage.equals("0")) {
                            if (canLoadMore) {
                                // Cleared before the request, so further scroll events in the same
                                // stretch send no duplicates.
                                canLoadMore = false;
                                loadLanding(nextPage);
                            }
                        }
                    }
                } catch (Exception e) {

                    // If measuring throws, a load is requested directly without the canLoadMore
                    // check; loadLanding still refuses page "0".
                    loadLanding(nextPage);
                }

                LinearLayout ll_aligns = (LinearLayout) rootView.findViewById(R.id.landingAligns);
                RelativeLayout ll_aligns_h = (RelativeLayout) rootView.findViewById(R.id.landingAligns_h);

                if(!productsGroupUse.equals("N")) {
                    // While the inline sort row's top is at or below the scroll offset, the inline
                    // row stays visible. Once it has scrolled past, the pinned copy in the header
                    // shows instead.
                    if (ll_aligns.getTop() >= scrollY) {
                        ll_aligns_h.setVisibility(View.INVISIBLE);
                        ll_aligns.setVisibility(View.VISIBLE);
                    } else {
                        ll_aligns_h.setVisibility(View.VISIBLE);
                        ll_aligns.setVisibility(View.INVISIBLE);

                    }
                }
            }
        });

        // Spacing is added only when none is present, so repeated calls do not stack decorations.
        if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(new SpacingDecoration(25));
    }

    /**
     * Fills iconMap, shows the first-run guide, and sets up refresh, the two-column product grid,
     * the sort tabs, header touch handling and the scroll listener, then requests page "1". It
     * relies on rootView from onCreateView and context from onCreate.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.d(logTag, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        iconMap.put("home", R.drawable.tab_default_1_home);
        iconMap.put("home_w", R.drawable.tab_default_1_home_w);
        iconMap.put("cart", R.drawable.tab_default_1_cart);
        iconMap.put("cart_w", R.drawable.tab_default_1_cart_w);
        iconMap.put("search", R.drawable.tab_default_1_search);
        iconMap.put("search_w", R.drawable.tab_default_1_search_w);
        iconMap.put("settings", R.drawable.tab_default_1_settings);
        iconMap.put("settings_w", R.drawable.tab_default_1_settings_w);
        iconMap.put("mypage", R.drawable.tab_default_1_my);
        iconMap.put("mypage_w", R.drawable.tab_default_1_my_w);
        iconMap.put("btnclose", R.drawable.tab_default_1_close);
        iconMap.put("btnclose_w", R.drawable.tab_default_1_close_w);

        // Runs only while guideyn is unset. Outer paging stays disabled until the guide is closed,
        // and closing stores "Y" so the guide does not show again.
        if (Prefs.getString(context, "guideyn", "").equals("")) {
            ((MainActivity) MainActivity.appContext).setPagingEnabled(Boolean.FALSE);

            final RelativeLayout reGuide = (RelativeLayout) rootView.findViewById(R.id.reGuide);
            reGuide.bringToFront();

            TextView txtGuide = (TextView) rootView.findViewById(R.id.txtGuide);
            txtGuide.setText(getString(R.string.guide_notice));

            ImageView btnGuideClose = (ImageView) rootView.findViewById(R.id.btnGuideClose);
            btnGuideClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reGuide.setVisibility(View.GONE);
                    Prefs.putString(context, "guideyn", "Y");

                    ((MainActivity) MainActivity.appContext).setPagingEnabled(Boolean.TRUE);
                }
            });

            reGuide.setVisibility(View.VISIBLE);
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);

        swipeRefresh.setColorSchemeResources(R.color.refresh_col1, R.color.refresh_col2, R.color.refresh_col3); //새로고침 아이콘 색 설정
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { //새로고침시 이벤트

            @Override
            public void onRefresh() {
                LandingFragment.this.onRefresh();
            }
        });


        //noinspection ResourceType
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recylerItem);

        // The grid does not scroll on its own; the surrounding NestedScrollView scrolls it, which
        // is why paging is driven by that view's scroll listener.
        recyclerView.setNestedScrollingEnabled(false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        landingAdapter = new ProductListAdapter(context);
        // PREVENT holds back restoring the grid's scroll state while the adapter is still empty.
        landingAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT);
        recyclerView.setAdapter(landingAdapter);

        // Parallel arrays: index i is the same sort tab in the inline row and in the pinned
        // header, with its gray and black backgrounds.
        final int[] alignLayouts = {R.id.landingAlign_1, R.id.landingAlign_2, R.id.landingAlign_3};
        final int[] alignLayouts_h = {R.id.landingAlign_1_h, R.id.landingAlign_2_h, R.id.landingAlign_3_h};
        final int[] alignImgs_g = {R.drawable.landing1_gray, R.drawable.landing2_gray, R.drawable.landing3_gray};
        final int[] alignImgs_b = {R.drawable.landing1_black, R.drawable.landing2_black, R.drawable.landing3_black};



        // Each tab's inline and pinned copies share one listener, so either copy selects the same
        // column count.
        for(int i=0; i < alignLayouts_h.length; i++) {
            final int tabIndex = i;
            final View.OnClickListener clickListener = new View.OnClickListener() {
                public void onClick(View v){
                    selectAlignTab(rootView, tabIndex, alignLayouts, alignLayouts_h, alignImgs_g, alignImgs_b );
                }
            };

            rootView.findViewById(alignLayouts_h[i]).setOnClickListener( clickListener);
            rootView.findViewById(alignLayouts[i]).setOnClickListener( clickListener);
        }

        final NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.landingScrollView);
        final RelativeLayout alignHeader = (RelativeLayout) rootView.findViewById(R.id.landingAligns_h);
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        final RelativeLayout naviHeader =  (RelativeLayout) rootView.findViewById(R.id.naviHeader);
        // Brought to front so the pinned sort header draws above the scroll content.
        alignHeader.bringToFront();


        // Returning true consumes touches on the header's empty areas, so they do not fall through
        // to the views beneath it; the same is done for naviHeader below.
        alignHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }

        });

        naviHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }

        });

        // Default scroll listener. Like setupScrollListener it loads the next page near the end,
        // but it always toggles between the inline and pinned sort rows.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener(){
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = scrollView.getChildAt(0);

                try {
                    int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + v.findViewById(R.id.productWrap).getHeight()));

                    if (diff <= 0) {
                        if (!nextPage.equals("0")) {
                            if (canLoadMore) {
                                canLoadMore = false;
                                loadLanding(nextPage);
                            }
                        }
                    }
                } catch (Exception e) {

                    loadLanding(nextPage);
                }


                LinearLayout ll_aligns = (LinearLayout) rootView.findViewById(R.id.landingAligns);
                RelativeLayout ll_aligns_h = (RelativeLayout) rootView.findViewById(R.id.landingAligns_h);

                if(ll_aligns.getTop() >= scrollY) {
                    ll_aligns_h.setVisibility(View.INVISIBLE);
                    ll_aligns.setVisibility(View.VISIBLE);
                }else {
                    ll_aligns_h.setVisibility(View.VISIBLE);
                    ll_aligns.setVisibility(View.INVISIBLE);

                }
            }
        });


        // Added unconditionally here, while setupScrollListener adds one only when none exists.
        recyclerView.addItemDecoration(new SpacingDecoration(25));

        // First load; applyLandingData clears the list and fills the header and banner for page
        // "1".
        loadLanding("1");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached for Prefs, Glide and the request queue, and set before the view is created.
        context = getContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Stored in the static rootView, which the other methods and listeners read.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_landing, container, false);


        return rootView;
    }

    /**
     * Refreshes both navi badges from stored counts. Exceptions are swallowed, so a missing view
     * leaves the badges as they are.
     */
    public void updateBadges() {
        try {
            final TextView naviLeftBadge = (TextView) rootView.findViewById(R.id.navi_left_badge);
            updateBadge(naviLeftBadge, leftNaviKey);

            final TextView naviRightBadge = (TextView) rootView.findViewById(R.id.navi_right_badge);
            updateBadge(naviRightBadge, rightNaviKey);
        } catch (Exception e) {

        }
    }

    /**
     * Grays every sort tab in both rows, blacks the chosen one, and sets the grid to tabIndex + 1
     * columns. Example: tabIndex 2 gives a three-column grid.
     */
    public void selectAlignTab(View rootView, int tabIndex, int[] alignLayouts, int[] alignLayouts_h, int[] alignImgs_g, int[] alignImgs_b){

        GridLayoutManager gridLayoutManagerT = new GridLayoutManager(getContext(), tabIndex+1);

        for(int ii=0; ii < alignLayouts.length; ii++) {
            rootView.findViewById(alignLayouts[ii]).setBackgroundResource(alignImgs_g[ii]);
            rootView.findViewById(alignLayouts_h[ii]).setBackgroundResource(alignImgs_g[ii]);
        }

        rootView.findViewById(alignLayouts[tabIndex]).setBackgroundResource(alignImgs_b[tabIndex]);
        rootView.findViewById(alignLayouts_h[tabIndex]).setBackgroundResource(alignImgs_b[tabIndex]);
        recyclerView.setLayoutManager(gridLayoutManagerT);
    }

    /**
     * Resizes the banner area to the new screen width: square in portrait, width only in
     * landscape. The exception is swallowed while sliderParent is still null because no banner has
     * been shown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int width;

        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;

        // 화면의 방향을 얻어오는 부분
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            try {
                final ViewGroup.LayoutParams sliderParam;

                sliderParam = sliderParent.getLayoutParams();
                sliderParam.width = width;
                sliderParam.height = width;

                sliderParent.setLayoutParams(sliderParam);
            } catch (Exception e) {

            }
        }
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            try {
                final ViewGroup.LayoutParams sliderParam;

                sliderParam = sliderParent.getLayoutParams();
                sliderParam.width = width;
                sliderParent.setLayoutParams(sliderParam);

            } catch (Exception e) {

            }
        }


    }

}
