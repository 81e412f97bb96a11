/*
 * Hosts a set of tab pages in a ViewPager2 and keeps the navigation bar, title bar, top buttons
 * and a red dot in step with the page on screen. A subclass returns the page descriptions from
 * onFrameworkCreate, which runs before the layout is chosen, so the tabStyle and flags it sets
 * there decide the layout and how nav children map to pages. Pages come from createPage through
 * the inner adapter and are cached in mPageFragments. A page change is noticed in onPageScrolled
 * when the offset returns to zero at a new position; onScrolledAtPage then moves mCurPageIndex and
 * refreshes title, top buttons and nav, and a nav pop-up animation is posted.
 */
package com.velsadex.slib.activity.tab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextView;

import java.util.ArrayList;

/**
 * Subclasses implement createPage and onFrameworkCreate. Because onCreate is final, per-screen
 * setup happens only through onFrameworkCreate and the protected fields below.
 */
public abstract class STabsActivityBase extends SActivityBase {
    private static final String TAG = "STabsActivityBase";
    private static final boolean DEBUG = false;

    /**
     * The body is empty, so every log call in this class produces no output.
     */
    private static void log(String log) {
    }

    protected static final int TAB_PAGE_MIN = 2;
    /**
     * Caps the nav slots walked in the ALL_TOP and CENTER_TOP styles at six; later children are
     * never touched.
     */
    protected static final int TAB_PAGE_MAX = 6;

    protected static final int TAB_STYLE_NORMAL = 0;
    /**
     * Shares the value 0 with TAB_STYLE_NORMAL, so every check against NORMAL also applies to this
     * style.
     */
    protected static final int TAB_STYLE_BOTTOM_TAB = 0;
    protected static final int TAB_STYLE_ALL_TOP = 1;
    protected static final int TAB_STYLE_CENTER_TOP = 2;

    /**
     * Duration in milliseconds of the pop-up growth; the shrink back in navResume uses half of it
     * (200 >> 1 = 100 ms).
     */
    private static final int NAV_ANIM_DURATION = 200;
    private static final float NAV_POP_UP_SCALE = 1.2f;
    /**
     * Lowest scale reached by the current ALL_TOP nav item while swiping. scrollPage computes 0.3
     * * d + 0.7, so d = 0.5 gives 0.85 and d = 0 gives 0.7.
     */
    private static final float ALL_TOP_BASE_SCALE = 0.7f;

    private static final int TOP_ICON_MAJOR_SIZE_IN_DP = 36;
    private static final int TOP_ICON_MINOR_SIZE_IN_DP = 24;
    private static final int TOP_ICON_MARGIN_SIZE_IN_DP = 6;
    /**
     * A URL button is 34 dp plus two 7 dp margins, which spans 48 dp, the same square as a
     * resource button, so both kinds fill the same slot.
     */
    private static final int URL_MARGIN_IN_DP = 7;
    private static final int URL_HEIGHT_IN_DP = 34;
    private static final int ICON_HEIGHT_IN_DP = 48;

    private static final int BUFFERED_PAGE_MAX_SIZE = 2;

    /**
     * These flags are read only after onFrameworkCreate returns, so a subclass sets them in field
     * initializers or inside onFrameworkCreate.
     */
    protected int tabStyle = TAB_STYLE_NORMAL;
    protected boolean showTabIcons = true;
    protected boolean showHeader = true;
    protected boolean centerHeader = false;
    protected boolean boldTitle = false;
    protected boolean gradientHeader = false;

    /**
     * Zero hides the center button, both the image in the NORMAL layout and nav child 3.
     */
    protected int centerButtonResId = 0;

    /**
     * Copied into mCurPageIndex in onCreate; init then asks the pager for this page. selectPage
     * ignores it when it is out of range, although the title and nav are still drawn for it.
     */
    protected int homePageIndex = 0;

    /**
     * Width used by updateRedDot to place the dot at the edge of the icon area rather than at the
     * edge of the whole tab.
     */
    protected int tabIconWidthDp = 18;
    /**
     * Page whose nav tab carries the red dot in the NORMAL style; -1 turns this placement off.
     */
    protected int faqRedDotPageIndex = -1;
    /**
     * Picks a top button for the red dot: 0 means the left button, any other non-negative value
     * the right one, and -1 turns this placement off. The two offsets below are added in dp to the
     * button's top-right corner.
     */
    protected int faqRedDotButtonIndex = -1;
    protected float faqRedDotButtonOffsetDpX = -16f;
    protected float faqRedDotButtonOffsetDpY = 9f;

    /**
     * Created lazily when a page change posts the pop-up, and dropped in onPause after its pending
     * runnable is removed.
     */
    private SHandler mHandler;

    private boolean mIsRtl;
    /**
     * Page whose title, top buttons and highlighted tab are shown. It changes in onCreate, in
     * onScrolledAtPage and through the clamp in updateTitle.
     */
    private int mCurPageIndex = 0;
    /**
     * Page asked for through selectPage before init finished; -1 when no request is waiting.
     */
    private int mToSelectPageIndex = -1;

    /**
     * False while init wires up the pager, so callbacks fired by registering and setAdapter are
     * ignored and selectPage only records its target.
     */
    private boolean mUpdateFinished = false;

    /**
     * Set by a tab tap or selectPage to stop scrollPage from scaling nav items during that jump.
     * The next onScrolledAtPage or scrollToPage clears it.
     */
    private boolean mDoNotScroll = false;

    /**
     * Pop-up or settle animation now running; navResume sets it to null once the settle finishes.
     */
    private AnimatorSet mAnimatorSet;

    private ViewPager2 mViewPager;

    /**
     * One slot per page, filled by the adapter's createFragment or by getTab finding a restored
     * fragment.
     */
    private SPageFragmentBase[] mPageFragments;
    /**
     * Page descriptions from onFrameworkCreate. Its length fixes the page count, and the public
     * setters change its entries in place.
     */
    private STabPageInfo[] mTabPageInfoList;

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback =
            new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int pos, float posOff, int posOffPx){
                    log("onPageScrolled: " + pos + "," + posOff + "," + posOffPx);
                    // Events raised while init registers the callback and sets the adapter are
                    // dropped.
                    if(!mUpdateFinished) return;
                    // A non-zero offset means the pager sits between pos and pos + 1.
                    if(posOff != 0) {
                        if (!mDoNotScroll) {
                            scrollPage(pos, posOff);
                        }
                        // The offset is handed to whatever page is current when the posted task
                        // runs, not when the event arrived.
                        new SHandler().post(()->{
                            SPageFragmentBase fg = getCurTab();
                            if (fg != null) fg.onPageScroll(posOff);
                        });
                    }else{
                        // Settling back on the page that is already current causes no refresh and
                        // no pop-up.
                        if (pos != mCurPageIndex) {
                            log("onScrolledAtPage at " + pos);
                            onScrolledAtPage(pos);
                            if (mHandler == null) mHandler = new SHandler();
                            // The pop-up starts 30 ms after the refresh; onPause removes it if it
                            // has not run yet.
                            mHandler.postDelayed(mAnimRunnable, 30);
                        }
                    }
                }
                @Override
                public void onPageSelected(int pos){
                    log("onPageSelected: " + pos);
                }
                @Override
                public void onPageScrollStateChanged(int state){
                    log("onPageScrollStateChanged: " + state);
                    if(!mUpdateFinished) return;
                    if(state == ViewPager2.SCROLL_STATE_IDLE){
                        // scrollPageReset has an empty body, so reaching the idle state has no
                        // effect.
                        scrollPageReset();
                    }
                }
            };

    /**
     * A single runnable instance, so removeCallbacks in onPause matches the one that was posted.
     */
    private final Runnable mAnimRunnable = this::navPopUp;

    /**
     * Called by the adapter once per position it needs; the result is cached in mPageFragments at
     * that index.
     */
    protected abstract SPageFragmentBase createPage(int pageIndex);
    /**
     * The returned array's length becomes the page count. This runs before the layout is picked,
     * so tabStyle and the other flags can still be set here.
     */
    protected abstract STabPageInfo[] onFrameworkCreate(Bundle icicle);

    @Override
    protected final void onCreate(Bundle icicle) {
        passwordProtectLayResId = R.id.slib_avt_lay_password_protect;
        adNotifyBarResId = R.id.slib_avt_anb_bar;
        super.onCreate(icicle);
        log("onCreate");

        mIsRtl = SScreen.isRTL();

        // Must come before the switch, because the subclass may set tabStyle here.
        mTabPageInfoList = onFrameworkCreate(icicle);

        int layoutResId;
        log("tabStyle " + tabStyle);
        switch (tabStyle){
            case TAB_STYLE_ALL_TOP: layoutResId = R.layout.slib_activity_tab_all_top;
                    break;
            case TAB_STYLE_CENTER_TOP:
                layoutResId = R.layout.slib_activity_tab_center_top;
                break;
            default: layoutResId = R.layout.slib_activity_tab;
                    break;
        }

        // Sized before init, because the adapter's getItemCount reads this array's length.
        mPageFragments = new SPageFragmentBase[mTabPageInfoList.length];
        setContentView(layoutResId);
        // Each red-dot update calls updateRedDot with the flag it receives, for either of the two
        // combined codes.
        rdm.registerMenu(SRedDotManager.RED_DOT_MENU_TAB,
                SRedDotManager.RED_DOT_CODE_FAQ | SRedDotManager.RED_DOT_CODE_AUTH_WORK, show -> {
            log("SRedDotManager onUpdate " + show);
            updateRedDot(show);
        });

        // The home page becomes current before init, so the title, top buttons and nav are first
        // drawn for it.
        mCurPageIndex = homePageIndex;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.slib_avt_lay_status_bar, R.id.slib_avt_lay_navigation_bar);
    }

    /**
     * Stops a pending pop-up and any running scale animation. The handler is discarded, so the
     * next page change creates a fresh one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnimRunnable);
            mHandler = null;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * The callback is unregistered first, so no page-change work runs while pages are released.
     * Every page getTab can find gets onRelease, including ones restored by tag.
     */
    @Override
    protected void onDestroy() {
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        for(int i = 0; i < getTabCount(); i++){
            SPageFragmentBase tab = getTab(i);
            if(tab != null) tab.onRelease();
        }
        super.onDestroy();
    }

    /**
     * For back, the current page decides first. onBackPressed returning true means the page
     * handled it and the key is consumed; false, or no page yet, lets the base class handle it. A
     * set disableBackKey swallows back before any page is asked.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(disableBackKey) return true;
            SPageFragmentBase currentTab = getCurTab();
            boolean canDirectlyExit = currentTab != null ? !currentTab.onBackPressed() : true;
            if(canDirectlyExit) return super.onKeyDown(keyCode, event);
            else return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    private void scrollPageReset() {
    }

    /**
     * Order matters: the flag stays false while the pager is wired and the bars are drawn for
     * mCurPageIndex. Only after it is true does selectPage move the pager to the home page or to a
     * page requested during setup.
     */
    private void init(){
        log("init");
        mUpdateFinished = false;
        mToSelectPageIndex = mCurPageIndex;
        mViewPager = findViewById(R.id.slib_avt_vp_cont);
        // Keeps one page on each side of the current page alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);
        STabPagerAdapter adapter = new STabPagerAdapter(this);
        mViewPager.setAdapter(adapter);

        updateTitle();
        updateTopButton();
        setupNav();

        scrollPageReset();

        mUpdateFinished = true;
        selectPage(mToSelectPageIndex);
    }

    private SPageFragmentBase getCurTab(){
        return getTab(mCurPageIndex);
    }
    /**
     * Returns null for any index outside the array or before the array exists.
     */
    private SPageFragmentBase getTab(int index){
        SPageFragmentBase tab = null;
        // Entries stay null until the adapter creates or restores that position, so callers must
        // handle null. Restored pages are found by the tag the adapter gives them ("f" + item id,
        // where the item id is the position).
        if(mPageFragments != null && index >= 0 && index < mPageFragments.length) {
            tab = mPageFragments[index];
            if (tab == null) {
                Fragment f = getSupportFragmentManager().findFragmentByTag("f" + index);
                if (f instanceof SPageFragmentBase) {
                    tab = (SPageFragmentBase) f;
                    mPageFragments[index] = tab;
                }
            }
        }
        return tab;
    }
    /**
     * Zero until onCreate sizes the array.
     */
    private int getTabCount(){
        return mPageFragments == null ? 0 : mPageFragments.length;
    }

    /**
     * Builds the nav once from the page list: sets visibility, icons, labels and click listeners.
     * The meaning of each nav child depends on tabStyle, and updateNav repeats the same mapping
     * later to refresh highlighting.
     */
    private void setupNav(){
        if (mTabPageInfoList == null || mTabPageInfoList.length == 0) return;

        LinearLayout llNav = findViewById(R.id.slib_avt_lay_nav);
        LinearLayout llLine = findViewById(R.id.slib_avt_lay_line);

        if (showTabIcons) {
            llNav.setVisibility(View.VISIBLE);
            if(llLine != null) llLine.setVisibility(View.VISIBLE);
            LinearLayout child;
            ImageView imageView;
            if(tabStyle == TAB_STYLE_NORMAL) {

                // In the NORMAL style, the center image shows only when centerButtonResId is
                // non-zero. Its click passes the page that is current at click time.
                imageView = findViewById(R.id.slib_avt_sib_center);
                if (centerButtonResId == 0) imageView.setVisibility(View.GONE);
                else {
                    imageView.setImageResource(centerButtonResId);
                    imageView.setVisibility(View.VISIBLE);
                }
                imageView.setOnClickListener(v -> onCenterButtonClicked(mCurPageIndex));
            }

            int skipCount = 0, stride = 1, index;
            // In CENTER_TOP, nav children form a flat list: two leading children, then a layout,
            // an image and a text per tab. With 20 children that gives (20 - 2) / 3 = 6 slots, and
            // slot 1 uses children 5, 6 and 7.
            if(tabStyle == TAB_STYLE_CENTER_TOP){
                skipCount = 2;
                stride = 3;
            }

            for (int i = 0; i < (llNav.getChildCount() - skipCount) / stride; i++) {
                boolean isVisible = false;
                if (tabStyle == TAB_STYLE_CENTER_TOP) {
                    if (i >= TAB_PAGE_MAX) break;
                    index = i;
                    if (index < mTabPageInfoList.length) {
                        isVisible = true;
                    }
                    log("== i " + i);
                    log("== index " + index);
                    log("== visible " + isVisible);

                    int iconIndex = i * stride + skipCount;
                    View iconLay = llNav.getChildAt(iconIndex);
                    ImageView iconImg = (ImageView) llNav.getChildAt(iconIndex + 1);
                    TextView iconTxt = (TextView) llNav.getChildAt(iconIndex + 2);
                    if (isVisible) {
                        setupTabItems(iconImg, iconTxt, mTabPageInfoList[index], index);
                        iconLay.setVisibility(View.VISIBLE);
                        iconImg.setVisibility(View.VISIBLE);
                        iconTxt.setVisibility(View.VISIBLE);
                        // Copied to a final local so each listener keeps its own page index.
                        final int ii = index;
                        iconImg.setOnClickListener(v -> onTabItemClick(ii));
                        iconTxt.setOnClickListener(v -> onTabItemClick(ii));
                    } else {
                        iconLay.setVisibility(View.GONE);
                        iconImg.setVisibility(View.GONE);
                        iconTxt.setVisibility(View.GONE);
                    }
                } else {
                    child = (LinearLayout) llNav.getChildAt(i);
                    if (tabStyle == TAB_STYLE_NORMAL) {
                        // In the NORMAL style, child 3 is the center button and is never mapped to
                        // a page.
                        if (i == 3) {//center button
                            if (centerButtonResId == 0) {//not show center button
                                child.setVisibility(View.GONE);
                                continue;
                            } else child.setVisibility(View.VISIBLE);
                            continue;
                        }
                        // Pages split around the center: the first (n - 1) / 2 + 1 go to children
                        // 0 upward, the rest to children 4 upward. For n = 5, children 0 to 2 show
                        // pages 0 to 2, and children 4 and 5 show pages 4 + 3 - 4 = 3 and 4. Every
                        // other child is hidden.
                        if (i >= 3) {
                            if (i <= 3 + mTabPageInfoList.length / 2) isVisible = true;
                            index = i + (mTabPageInfoList.length + 1) / 2 - 4;
                        } else {
                            if (i <= (mTabPageInfoList.length - 1) / 2) isVisible = true;
                            index = i;
                        }
                    } else {
                        // Child i shows page i when that page exists; in ALL_TOP the walk stops at
                        // the sixth child.
                        if (tabStyle == TAB_STYLE_ALL_TOP && i >= TAB_PAGE_MAX) break;
                        if (tabStyle == TAB_STYLE_ALL_TOP) {
                            if (i < mTabPageInfoList.length) isVisible = true;
                        } else {
                            if (i < mTabPageInfoList.length) isVisible = true;
                        }
                        index = i;
                    }
                    log("== i " + i);
                    log("== index " + index);
                    log("== visible " + isVisible);
                    if (isVisible) {
                        setupTabItems((ImageView) child.getChildAt(0), (TextView) child.getChildAt(1), mTabPageInfoList[index], index);
                        child.setVisibility(View.VISIBLE);
                        final int ii = index;
                        child.setOnClickListener(v -> onTabItemClick(ii));
                    } else {
                        child.setVisibility(View.GONE);
                    }
                }
            }
        }else{
            llNav.setVisibility(View.GONE);
            if(llLine != null) llLine.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the jump so scrollPage leaves nav scaling alone; the page change itself then arrives
     * through onPageScrolled.
     */
    private void onTabItemClick(int index){
        mDoNotScroll = true;
        mViewPager.setCurrentItem(index);
    }

    /**
     * Draws the header for mCurPageIndex. It is called from init, and from onScrolledAtPage only
     * in the NORMAL style, so other styles keep the header drawn at start.
     */
    private void updateTitle(){
        log("updateTitle: " + mCurPageIndex);
        View titleBar = findViewById(R.id.slib_avt_lay_title);
        if(titleBar == null) return;
        if (!showHeader) {
            titleBar.setVisibility(View.GONE);
            return;
        }
        titleBar.setVisibility(View.VISIBLE);
        if(mTabPageInfoList == null || mTabPageInfoList.length == 0) return;
        // Clamps an out-of-range current index to the last page, which also changes mCurPageIndex.
        if(mCurPageIndex >= mTabPageInfoList.length) mCurPageIndex = mTabPageInfoList.length - 1;

        STabPageInfo pi = mTabPageInfoList[mCurPageIndex];
        STextView tvTitle = findViewById(R.id.slib_avt_stv_title);

        // An explicit title string wins over titleResId; with neither, the title is empty.
        String title = pi.title != null ? pi.title :
                (pi.titleResId != 0 ? getString(pi.titleResId) : "");
        tvTitle.setBold(boldTitle);
        tvTitle.setText(title);
        tvTitle.setOnClickListener(v -> {
            SPageFragmentBase tab = getCurTab();
            if (tab != null) tab.onTitleBtnClick();
        });

        // Hides the left button and its gap. INVISIBLE keeps their space so a centered title stays
        // centered. updateTopButton runs after this and shows the button again when the page sets
        // one, but the gap stays hidden.
        View button = findViewById(R.id.slib_avt_sib_button_left);
        View gap = findViewById(R.id.slib_avt_v_gap_left);
        if (button != null) {
            if (centerHeader) {
                button.setVisibility(View.INVISIBLE);
                gap.setVisibility(View.INVISIBLE);
            } else {
                button.setVisibility(View.GONE);
                gap.setVisibility(View.GONE);
            }
        }

        if (pi.titleDrawableLeftResId == 0 && pi.titleDrawableRightResId == 0) {
            tvTitle.setDrawables(0, 0);
        } else {
            tvTitle.setDrawables(pi.titleDrawableLeftResId, pi.titleDrawableRightResId);
        }

        View lay = findViewById(R.id.slib_avt_lay_status_bar);
        // The status bar view and the title bar always get the same background, either the
        // gradient drawable or the page's title colour.
        if (gradientHeader) {
            lay.setBackgroundResource(R.drawable.xml_tab_header_bg);
            titleBar.setBackgroundResource(R.drawable.xml_tab_header_bg);
        } else {
            int color = ContextCompat.getColor(this, pi.titleColorResId);
            lay.setBackgroundColor(color);
            titleBar.setBackgroundColor(color);
        }
    }

    /**
     * Lasts until clrStatusBarColor or the next updateTitle repaints the status bar.
     */
    public void setStatusBarColor(@ColorInt int color) {
        View lay = findViewById(R.id.slib_avt_lay_status_bar);
        lay.setBackgroundColor(color);
    }

    /**
     * Restores the background updateTitle would give the current page, or transparent when the
     * header is hidden.
     */
    public void clrStatusBarColor() {
        View lay = findViewById(R.id.slib_avt_lay_status_bar);
        if (showHeader) {
            if (gradientHeader) {
                lay.setBackgroundResource(R.drawable.xml_tab_header_bg);
            } else {
                lay.setBackgroundColor(ContextCompat.getColor(this, mTabPageInfoList[mCurPageIndex].titleColorResId));
            }
        } else {
            lay.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The stored title is kept for pages that are not current and shows when updateTitle next
     * draws that page. The whole call is ignored while the header is hidden. Passing null falls
     * back to titleResId.
     */
    public void setTitle(int pageIndex, String title){
        if (!showHeader || pageIndex < 0) return;
        if (pageIndex >= mTabPageInfoList.length) return;
        mTabPageInfoList[pageIndex].title = title;
        STextView tv = findViewById(R.id.slib_avt_stv_title);
        if (tv != null && pageIndex == mCurPageIndex) {
            tv.setText(mTabPageInfoList[pageIndex].title != null ? mTabPageInfoList[pageIndex].title :
                    (mTabPageInfoList[pageIndex]. titleResId != 0 ? getString(mTabPageInfoList[pageIndex].titleResId) : ""));
        }
    }

    /**
     * Sets both top buttons for a page; each one uses its resource id when non-zero, otherwise its
     * URL. Only the current page is redrawn at once.
     */
    public void setTopButton(int pageIndex, int resId, int leftResId, String url, String urlLeft) {
        if (pageIndex < 0) return;
        if (pageIndex >= mTabPageInfoList.length) return;
        mTabPageInfoList[pageIndex].pageTopBtnResId = resId;
        mTabPageInfoList[pageIndex].pageTopBtnUrl = url;
        mTabPageInfoList[pageIndex].pageTopBtnLeftResId = leftResId;
        mTabPageInfoList[pageIndex].pageTopBtnLeftUrl = urlLeft;
        if(pageIndex == mCurPageIndex) updateTopButton();
    }

    /**
     * Needs a non-empty page list and an in-range mCurPageIndex. The click listeners look up the
     * current page when clicked, so they stay correct after a page change.
     */
    private void updateTopButton(){
        STabPageInfo pi = mTabPageInfoList[mCurPageIndex];
        ImageView iv = prepareTopButton(R.id.slib_avt_sib_button, pi.pageTopBtnResId, pi.pageTopBtnUrl);
        if (iv != null) { iv.setOnClickListener(v -> {
            SPageFragmentBase tab = getCurTab();
            if (tab != null) tab.onTopBtnClick();
        }); }

        ImageView ivLeft = prepareTopButton(R.id.slib_avt_sib_button_left, pi.pageTopBtnLeftResId, pi.pageTopBtnLeftUrl);
        if (ivLeft != null) { ivLeft.setOnClickListener(v -> {
            SPageFragmentBase tab = getCurTab();
            if (tab != null) tab.onTopBtnLeftClick();
        }); }
    }

    /**
     * Returns the view after preparing it, or null when the button is hidden or the view is
     * missing, in which case the caller attaches no listener. A non-zero resource id takes
     * precedence over the URL.
     */
    private ImageView prepareTopButton(int viewId, int resId, String url) {
        ImageView iv = findViewById(viewId);
        if (iv != null) {
            ViewGroup.MarginLayoutParams lp;
            int margin;
            if (resId != 0){
                iv.setVisibility(View.VISIBLE);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(resId);
                lp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                lp.rightMargin = 0;
                lp.leftMargin = 0;
                lp.width = SScreen.dp2Px(ICON_HEIGHT_IN_DP);
                lp.height = SScreen.dp2Px(ICON_HEIGHT_IN_DP);
                iv.setLayoutParams(lp);
            }else {
                if (url == null || url.isEmpty()) {
                    // INVISIBLE keeps the slot's width in the CENTER_TOP and centered NORMAL
                    // headers, so the title does not shift; other layouts collapse it.
                    if (tabStyle == TAB_STYLE_CENTER_TOP || (tabStyle == TAB_STYLE_NORMAL && centerHeader)) {
                        iv.setVisibility(View.INVISIBLE);
                    } else {
                        iv.setVisibility(View.GONE);
                    }
                    iv.setOnClickListener(null);
                    return null;
                }
                iv.setVisibility(View.VISIBLE);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                margin = SScreen.dp2Px(URL_MARGIN_IN_DP);
                lp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
                lp.topMargin = margin;
                lp.bottomMargin = margin;
                lp.rightMargin = margin;
                lp.leftMargin = margin;
                lp.width = SScreen.dp2Px(URL_HEIGHT_IN_DP);
                lp.height = SScreen.dp2Px(URL_HEIGHT_IN_DP);
                iv.setLayoutParams(lp);
                try {
                    // A radius of half the 34 dp side rounds the square image into a circle.
                    int radius = SScreen.dp2Px(URL_HEIGHT_IN_DP)/2;
                    Glide.with(this)
                            .load(url)
                            .transform(new RoundedCorners(radius))
                            .into(iv);
                }catch (Exception e){
                    log("Exception: " + e.getMessage());
                }
            }
        }
        return iv;
    }

    /**
     * Changes only the right button's resource and leaves both URLs as they were; a non-zero resId
     * then hides the URL image for that button.
     */
    public void setTopButton(int pageIndex, int resId){
        if (pageIndex < 0) return;
        if (pageIndex >= mTabPageInfoList.length) return;
        mTabPageInfoList[pageIndex].pageTopBtnResId = resId;
        if(pageIndex == mCurPageIndex) updateTopButton();
    }

    /**
     * Runs on every page change through onScrolledAtPage.
     */
    void onRdmUpdate() {
        rdm.onResume();
    }

    /**
     * Places the shared red-dot view in one of two ways. NORMAL nav mode wins when the tabs are
     * shown and faqRedDotPageIndex is set; otherwise a top button is used when
     * faqRedDotButtonIndex is set. Any other case, or a false show flag, hides the dot.
     */
    private void updateRedDot(boolean show) {
        View redDot = findViewById(R.id.slib_avt_iv_red_dot);
        if (redDot == null) return;
        if (!show) {
            redDot.setVisibility(View.INVISIBLE);
            return;
        }
        LinearLayout llNav = findViewById(R.id.slib_avt_lay_nav);
        int idx;
        if(showTabIcons && tabStyle == TAB_STYLE_NORMAL && faqRedDotPageIndex >= 0){
            idx =  faqRedDotPageIndex;
            // Maps the page to its nav child with the same split as setupNav: for n = 5, page 3 is
            // past (5 - 1) / 2 = 2, so it becomes child 3 + 4 - 3 = 4.
            if(idx > (mTabPageInfoList.length - 1) / 2){
                idx += 4;
                idx -= (mTabPageInfoList.length + 1) / 2;
            }
            if(idx < 0 || idx >= llNav.getChildCount()) {
                redDot.setVisibility(View.INVISIBLE);
                return;
            }
            LinearLayout child = (LinearLayout) llNav.getChildAt(idx);
            // Until the nav has been measured, its positions are meaningless, so the dot stays
            // hidden and the placement retries every 10 ms.
            if (llNav.getWidth() <= 0 || llNav.getHeight() <= 0) {
                redDot.setVisibility(View.INVISIBLE);
                redDot.postDelayed(()->updateRedDot(true), 10);
                return;
            }
            redDot.setVisibility(View.VISIBLE);
            float navX = llNav.getX();
            float navY = llNav.getY();
            float x = navX + child.getX();
            float y = navY + child.getY();
            View ivIcon = child.getChildAt(0);
            x += ivIcon.getX();
            y += ivIcon.getY();
            // Moves from the icon's center by half of tabIconWidthDp, reaching the right edge of
            // the icon area, or the left edge in RTL. The next two steps center the dot on that
            // edge and lift it by 30% of its height.
            x += (mIsRtl ? (float)ivIcon.getWidth() - (float)SScreen.dp2Px(tabIconWidthDp) : (float)ivIcon.getWidth() + (float)SScreen.dp2Px(tabIconWidthDp)) / 2f;
            x -= 0.5f * (float)redDot.getWidth();
            y -= 0.3f * (float)redDot.getHeight();
            redDot.setX(x);
            redDot.setY(y);
        }else if((tabStyle == TAB_STYLE_NORMAL || tabStyle == TAB_STYLE_CENTER_TOP) && faqRedDotButtonIndex >= 0){
            idx = faqRedDotButtonIndex;
            if (llNav.getWidth() <= 0 || llNav.getHeight() <= 0) {
                redDot.setVisibility(View.INVISIBLE);
                redDot.postDelayed(()->updateRedDot(true), 10);
                return;
            }
            redDot.setVisibility(View.VISIBLE);
            View button = findViewById(idx == 0 ? R.id.slib_avt_sib_button_left : R.id.slib_avt_sib_button);
            float navX = llNav.getX();
            float navY = llNav.getY();
            // Starts at the chosen button's top-right corner, offset by the nav's origin, then
            // applies the dp offsets. The defaults move it 16 dp left and 9 dp down.
            float x = navX + button.getX() + button.getWidth();
            float y = navY + button.getY();
            x += SScreen.dpToPx(faqRedDotButtonOffsetDpX);
            y += SScreen.dpToPx(faqRedDotButtonOffsetDpY);
            redDot.setX(x);
            redDot.setY(y);
        }else{
            redDot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes highlighting after a page change. Unlike setupNav, it attaches no listeners and
     * changes no visibility in the NORMAL and ALL_TOP styles, except for the center button.
     */
    private void updateNav(){
        int index;
        if(!showTabIcons || mTabPageInfoList == null || mTabPageInfoList.length == 0) return;
        log("updateNav: " + mCurPageIndex);
        LinearLayout llNav = findViewById(R.id.slib_avt_lay_nav);
        int skipCount = 0, stride = 1;
        if(tabStyle == TAB_STYLE_CENTER_TOP){
            skipCount = 2;
            stride = 3;
        }

        for (int i = 0; i < (llNav.getChildCount() - skipCount) / stride; i++) {
            boolean isVisible = false;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                if (i >= TAB_PAGE_MAX) break;
                index = i;
                if (index < mTabPageInfoList.length) {
                    isVisible = true;
                }

                int iconIndex = i * stride + skipCount;
                View iconLay = llNav.getChildAt(iconIndex);
                ImageView iconImg = (ImageView) llNav.getChildAt(iconIndex + 1);
                TextView iconTxt = (TextView) llNav.getChildAt(iconIndex + 2);
                if (isVisible) {
                    iconLay.setVisibility(View.VISIBLE);
                    iconImg.setVisibility(View.VISIBLE);
                    iconTxt.setVisibility(View.VISIBLE);
                    setupTabItems(iconImg, iconTxt, mTabPageInfoList[index], index);
                } else {
                    iconLay.setVisibility(View.GONE);
                    iconImg.setVisibility(View.GONE);
                    iconTxt.setVisibility(View.GONE);
                }
            } else {
                LinearLayout child = (LinearLayout) llNav.getChildAt(i);
                // Pivots at the bottom-left corner, so later scaling grows the item from there.
                // Resetting the scale to 1 clears any shrink left over by scrollPage.
                child.setPivotX(0);
                child.setPivotY(child.getHeight());
                child.setScaleX(1f);
                child.setScaleY(1f);
                if (tabStyle == TAB_STYLE_NORMAL) {
                    if (i == 3) {//center button
                        if (centerButtonResId == 0) {//not show center button
                            child.setVisibility(View.GONE);
                            continue;
                        } else child.setVisibility(View.VISIBLE);
                        continue;
                    }
                    if (i >= 3) {
                        if (i <= 3 + mTabPageInfoList.length / 2) isVisible = true;
                        index = i + (mTabPageInfoList.length + 1) / 2 - 4;
                    } else {
                        if (i <= (mTabPageInfoList.length - 1) / 2) isVisible = true;
                        index = i;
                    }
                } else {
                    if (tabStyle == TAB_STYLE_ALL_TOP && i >= TAB_PAGE_MAX) break;
                    if (tabStyle == TAB_STYLE_ALL_TOP) {
                        if (i < mTabPageInfoList.length) isVisible = true;
                    } else {
                        if (i < mTabPageInfoList.length) isVisible = true;
                    }
                    index = i;
                }
                if (isVisible) {
                    setupTabItems((ImageView) child.getChildAt(0), (TextView) child.getChildAt(1), mTabPageInfoList[index], index);
                }
            }
            log("-- i " + i);
            log("-- index " + index);
            log("-- visible " + isVisible);
        }
    }

    /**
     * The current page's tab gets the highlight icon and colour; the others get the plain icon and
     * dimmed colour. A zero icon resource hides that icon. The ALL_TOP style also swaps between a
     * 36 dp icon with a label and a 24 dp icon with a 6 dp top margin and no label, while
     * CENTER_TOP swaps the label between 18 and 15 dip.
     */
    private void setupTabItems(ImageView icon, TextView name, STabPageInfo pageInfo, int idx){
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
        log("mCurPageIndex " + mCurPageIndex);
        log("mCurPageIndex i " + idx);
        if(idx == mCurPageIndex){
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                lp.width = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                lp.height = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                lp.topMargin = SScreen.dp2Px(0);
                name.setVisibility(View.VISIBLE);
            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
                name.setVisibility(View.VISIBLE);
                name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            }
            if(pageInfo.pageHiIconResId == 0) icon.setVisibility(View.GONE);
            else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(pageInfo.pageHiIconResId);
            }
            int color = ContextCompat.getColor(this, R.color.colorTabHighlight);
            // When colorTabHighlight resolves to 0, the page's title colour is used instead.
            name.setTextColor(color != 0 ? color : ContextCompat.getColor(this, pageInfo.titleColorResId));
        }else{
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                lp.width = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                lp.height = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                lp.topMargin = SScreen.dp2Px(TOP_ICON_MARGIN_SIZE_IN_DP);
                name.setVisibility(View.GONE);
            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
                name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                name.setVisibility(View.VISIBLE);
            }
            if(pageInfo.pageBgIconResId == 0) icon.setVisibility(View.GONE);
            else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(pageInfo.pageBgIconResId);
            }
            name.setTextColor(ContextCompat.getColor(this, R.color.colorTabDimmed));
        }
        // Only ALL_TOP changes the icon's layout params, so only that style applies them.
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            icon.setLayoutParams(lp);
        }

        // tabNameResId must name a string resource; getString throws Resources.NotFoundException
        // for an id that does not exist.
        name.setText(getString(pageInfo.tabNameResId));
        icon.setAlpha(1f);
        name.setAlpha(1f);
    }

    /**
     * A hook for subclasses that receives the page current when the center button was tapped; the
     * default only logs.
     */
    protected void onCenterButtonClicked(int currentPageIndex){ log("onCenterButtonClicked " + currentPageIndex); };

    /**
     * Stores the drawables for the page but redraws the title only when that page is current; a
     * pair of zeros clears both.
     */
    public void setTitleDrawables(int pageIndex, int leftDrawableId, int rightDrawableId){
        if (!showHeader || pageIndex < 0) return;
        if (pageIndex >= mTabPageInfoList.length) return;
        STabPageInfo pi = mTabPageInfoList[pageIndex];
        pi.titleDrawableLeftResId = leftDrawableId;
        pi.titleDrawableRightResId = rightDrawableId;

        if(pageIndex == mCurPageIndex) {
            STextView tvTitle = findViewById(R.id.slib_avt_stv_title);
            if (pi.titleDrawableLeftResId == 0 && pi.titleDrawableRightResId == 0) {
                tvTitle.setDrawables(0, 0);
            } else {
                tvTitle.setDrawables(pi.titleDrawableLeftResId, pi.titleDrawableRightResId);
            }
        }
    }

    public void setBgColor(int color) {
        View body = findViewById(R.id.slib_avt_lay_body);
        body.setBackgroundColor(color);
    }

    /**
     * Unlike selectPage, this leaves nav scaling on during the jump and does not wait for init to
     * finish.
     */
    public void scrollToPage(int pageIndex){
        if (mTabPageInfoList == null || pageIndex >= mTabPageInfoList.length) return;
        mDoNotScroll = false;
        mViewPager.setCurrentItem(pageIndex);
    }

    /**
     * Before init completes, only the latest request is remembered and init applies it.
     * Out-of-range indices are ignored.
     */
    public void selectPage(int pageIndex){
        if (mTabPageInfoList == null || pageIndex < 0 || pageIndex >= mTabPageInfoList.length) return;
        log("selectPage out " + pageIndex);
        if(!mUpdateFinished){
            mToSelectPageIndex = pageIndex;
            return;
        }
        mToSelectPageIndex = -1;
        log("selectPage in " + pageIndex);
        mDoNotScroll = true;
        mViewPager.setCurrentItem(pageIndex);
    }

    /**
     * mCurPageIndex is set before the refreshes, because each of them reads it.
     */
    private void onScrolledAtPage(int pageIndex){
        if (mTabPageInfoList == null || pageIndex >= mTabPageInfoList.length) return;
        log("onScrolledAtPage");
        onRdmUpdate();
        mDoNotScroll = false;
        mCurPageIndex = pageIndex;
        if(tabStyle == TAB_STYLE_NORMAL) updateTitle();
        updateTopButton();
        updateNav();
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    /**
     * Only in ALL_TOP, where nav child i is page i, this shrinks the current page's tab while
     * swiping away from it. With current page 2 and pos 2 at offset 0.25, d = 0.75 and the scale
     * is 0.3 * 0.75 + 0.7 = 0.925. Starting toward page 1 gives pos 1 at offset 0.75, the same d
     * and the same scale.
     */
    private void scrollPage(int pos, float posOff) {
        if (tabStyle != TAB_STYLE_ALL_TOP) return;
        LinearLayout llNav = findViewById(R.id.slib_avt_lay_nav);
        if (mCurPageIndex >= 0 && mCurPageIndex < llNav.getChildCount()) {
            LinearLayout child = (LinearLayout) llNav.getChildAt(mCurPageIndex);
            float d = pos == mCurPageIndex ? 1 - posOff : posOff;
            float scale = (1 - ALL_TOP_BASE_SCALE) * d + ALL_TOP_BASE_SCALE;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    /**
     * Grows the current ALL_TOP tab from 1 to 1.2 in 200 ms, then navResume shrinks it back. Any
     * earlier animation is cancelled first, so only one set runs at a time.
     */
    private void navPopUp() {
        if (tabStyle != TAB_STYLE_ALL_TOP) return;
        LinearLayout llNav = findViewById(R.id.slib_avt_lay_nav);
        if (mCurPageIndex < 0 || mCurPageIndex >= llNav.getChildCount()) return;
        LinearLayout child = (LinearLayout) llNav.getChildAt(mCurPageIndex);
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        mAnimatorSet = new AnimatorSet();
        ArrayList<Animator> list = new ArrayList<>();
        ObjectAnimator animator;
        animator = new ObjectAnimator();
        animator.setTarget(child);
        animator.setPropertyName("scaleX");
        animator.setFloatValues(1.0f, NAV_POP_UP_SCALE);
        list.add(animator);
        animator = new ObjectAnimator();
        animator.setTarget(child);
        animator.setPropertyName("scaleY");
        animator.setFloatValues(1.0f, NAV_POP_UP_SCALE);
        list.add(animator);
        mAnimatorSet.setInterpolator(new LinearInterpolator());
        mAnimatorSet.setDuration(NAV_ANIM_DURATION);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                navResume();
            }
        });
        mAnimatorSet.playTogether(list);
        mAnimatorSet.start();
    }

    /**
     * Shrinks the tab from 1.2 back to 1 in 100 ms and clears mAnimatorSet when it ends. It does
     * nothing once mAnimatorSet has been set to null.
     */
    private void navResume() {
        if (mAnimatorSet == null) return;
        if (tabStyle != TAB_STYLE_ALL_TOP) return;
        LinearLayout llNav = findViewById(R.id.slib_avt_lay_nav);
        if (mCurPageIndex < 0 || mCurPageIndex >= llNav.getChildCount()) return;
        LinearLayout child = (LinearLayout) llNav.getChildAt(mCurPageIndex);
        mAnimatorSet = new AnimatorSet();
        ArrayList<Animator> list = new ArrayList<>();
        ObjectAnimator animator;
        animator = new ObjectAnimator();
        animator.setTarget(child);
        animator.setPropertyName("scaleX");
        animator.setFloatValues(NAV_POP_UP_SCALE, 1.0f);
        list.add(animator);
        animator = new ObjectAnimator();
        animator.setTarget(child);
        animator.setPropertyName("scaleY");
        animator.setFloatValues(NAV_POP_UP_SCALE, 1.0f);
        list.add(animator);
        mAnimatorSet.setInterpolator(new LinearInterpolator());
        mAnimatorSet.setDuration(NAV_ANIM_DURATION>>1);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(list);
        mAnimatorSet.start();
    }

    /**
     * The page is looked up when the posted task runs, so a page not yet created is skipped.
     */
    protected void updateCurrentPage() {
        new SHandler().post(()->{
            SPageFragmentBase fg = getCurTab();
            if (fg != null) fg.update();
        });
    }

    /**
     * Supplies one fragment per page description. Fragments that FragmentStateAdapter restores
     * after recreation do not pass through createFragment, which is why getTab also searches by
     * tag.
     */
    private class STabPagerAdapter extends FragmentStateAdapter {
        public STabPagerAdapter(@NonNull SActivityBase fa){
            super(fa);
        }

        @Override
        public int getItemCount(){
            log("getItemCount");
            return mPageFragments.length;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            SPageFragmentBase fragment = createPage(position);
            if(position >= 0 && position < mPageFragments.length){
                mPageFragments[position] = fragment;
            }
            return fragment;
        }
    }
}
