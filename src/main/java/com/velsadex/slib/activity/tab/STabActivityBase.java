/*
 * Hosts tab pages in a ViewPager and keeps a title bar, top buttons, a row of tab items and a red
 * dot in step with the page shown. A subclass supplies the page descriptions from
 * onFrameworkCreate and the fragments from getSTabPage. onCreate picks a layout from tabStyle,
 * then init wires the pager, builds the header and tab row, and selects the home page. Page
 * changes flow from the pager's scroll callbacks into onScrolledAtPage, which moves mCurPageIndex
 * and redraws title, buttons and tabs. In right-to-left layouts the pager position and the logical
 * page index are mirrored wherever one becomes the other, and the public setters edit the shared
 * STabPageInfo array but redraw only when the edited page is current.
 */
package com.velsadex.slib.activity.tab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextView;

import java.util.ArrayList;
import java.util.Collection;

public abstract class STabActivityBase extends SActivityBase {
    /**
     * Has the same value 0 as TAB_STYLE_BOTTOM_TAB, so every check against TAB_STYLE_BOTTOM_TAB
     * below also matches the normal style. The catch-all branches in setupNav and updateNav only
     * run for values other than 0, 1 and 2.
     */
    protected static final int TAB_STYLE_NORMAL = 0;
    protected static final int TAB_STYLE_BOTTOM_TAB = 0;
    protected static final int TAB_STYLE_ALL_TOP = 1;
    protected static final int TAB_STYLE_CENTER_TOP = 2;

    protected static final int TAB_PAGE_MIN = 2;
    protected static final int TAB_PAGE_MAX = 6;

    private static final String TAG = "STabActivityBase";
    private static final boolean DEBUG = false;

    /**
     * Side, in dp, of a top button drawn from a drawable resource; prepareTopButton sets both
     * width and height to this.
     */
    private static final int ICON_HEIGHT_IN_DP = 48;
    /**
     * In the all-top style the current tab's icon uses the major size and the other tabs use the
     * minor size plus a top margin; see setupTabItems.
     */
    private static final int TOP_ICON_MAJOR_SIZE_IN_DP = 36;
    private static final int TOP_ICON_MINOR_SIZE_IN_DP = 24;
    private static final int TOP_ICON_MARGIN_SIZE_IN_DP = 6;
    /**
     * Smallest scale scrollPage gives the current all-top tab. Its formula 0.3 * offset + 0.7 runs
     * from 0.7 at offset 0 to 1.0 at offset 1.
     */
    private static final float ALL_TOP_BASE_SCALE = 0.7f;

    private static final float SCROLL_BASE_ALPHA = 0.5f;

    /**
     * A URL button is 34dp square with 7dp margins on every side, so 34 + 2 * 7 = 48dp of space,
     * the same as a resource button of ICON_HEIGHT_IN_DP.
     */
    private static final int URL_HEIGHT_IN_DP = 34;
    private static final int URL_MARGIN_IN_DP = 7;

    /**
     * navPopUp grows the current all-top tab to this scale over NAV_ANIM_DURATION ms, and
     * navResume shrinks it back over half that time, 100 ms.
     */
    private static final float NAV_POP_UP_SCALE = 1.2f;
    private static final int NAV_ANIM_DURATION = 200;

    private static final float OFFSET_BOUND_CHECK_POINT = 0.1f;
    private static final float OFFSET_SWITCH_CHECK_POINT = 0.5f;

    /**
     * Upper bound for the pager's offscreen page limit; init uses the smaller of this and page
     * count minus one.
     */
    private static final int BUFFERED_PAGE_MAX_SIZE = 2;

    /**
     * Read once in onCreate from SScreen.isRTL(). When true, pager position p shows logical page
     * length - 1 - p, both in TabPagerAdapter.getItem and in every call that moves the pager.
     */
    private boolean mIsRtl;
    private ViewPager mViewPager;
    /**
     * Set to the nav layout by setupNav when tab icons are shown.
     */
    private View mRedDotHostParent; //should be a layout
    private View mRedDotHost;

    protected int tabStyle = TAB_STYLE_NORMAL;
    protected boolean showTabIcons = true;
    protected boolean showHeader = true;
    protected boolean centerHeader = false;
    protected boolean gradientHeader = false;
    protected int centerButtonResId = 0;
    protected int homePageIndex = 0;

    protected int tabIconWidthDp = 18;

    protected int faqRedDotPageIndex = -1; // if faq red dot enabled, use this feature
    protected int faqRedDotButtonIndex = -1; // 0 for the left top button, otherwise the right one
    protected float faqRedDotButtonOffsetDpX = -16f;
    protected float faqRedDotButtonOffsetDpY = 9f;

    /**
     * Page descriptions returned by onFrameworkCreate, indexed by logical page. The setters below
     * change entries in place, so later redraws of a page pick up the new values.
     */
    private STabPageInfo[] mTabPageInfoList;

    /**
     * Logical index of the page shown, not the pager position. It starts at homePageIndex and
     * changes only in onScrolledAtPage, plus a clamp in updateTitle.
     */
    private int mCurPageIndex = 0;
    /**
     * Page that init selects once setup ends; selectPage stores a request here while
     * mUpdateFinished is false and resets it to -1 once it acts.
     */
    private int mToSelectPageIndex = -1;
    /**
     * False while init builds the views. The pager listener ignores callbacks until it turns true,
     * so setting the adapter cannot trigger page-change handling on half-built views.
     */
    private boolean mUpdateFinished = false;
    /**
     * Set true by a tab click or selectPage so the jump they cause skips the per-frame tab scaling
     * in scrollPage. scrollToPage and onScrolledAtPage set it back to false.
     */
    private boolean mDoNotScroll = false;
    private View[] mTabIcons = new View[6];
    /**
     * Created lazily when a page change schedules mAnimRunnable; onPause removes the pending
     * runnable and drops the handler.
     */
    private Handler mHandler;
    /**
     * Pop-up animation currently running on the all-top tab row, or null. navResume only runs its
     * shrink step while this is non-null.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Posted 30 ms after a page change so the pop-up animation starts after updateNav has reset
     * tab scales.
     */
    private Runnable mAnimRunnable = new Runnable() {
        @Override
        public void run() {
            navPopUp();
        }
    };
    private float mPrevOffset = 0;

    /**
     * Called from onCreate before the layout is chosen, so a subclass can set tabStyle,
     * showHeader, homePageIndex and the other protected options here. The returned array sets the
     * page count, and the nav code below expects no more than TAB_PAGE_MAX entries.
     */
    abstract protected STabPageInfo[] onFrameworkCreate(Bundle bundle);
    /**
     * Receives a logical page index; TabPagerAdapter has already undone any right-to-left
     * mirroring.
     */
    abstract protected STabFragmentBase getSTabPage(int pos);

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the base class already sees this layout id while it
        // sets up.
        passwordProtectLayResId = R.id.slib_avt_lay_password_protect;
        super.onCreate(savedInstanceState);
        log("onCreate");
        // The array must exist before the layout switch and init, both of which read it or options
        // set while building it.
        mTabPageInfoList = onFrameworkCreate(savedInstanceState);
        log("tabStyle " + tabStyle);
        int layoutResId = R.layout.slib_activity_tab;
        switch (tabStyle) {
        default:
            layoutResId = R.layout.slib_activity_tab;
            break;
        case TAB_STYLE_BOTTOM_TAB:
            layoutResId = R.layout.slib_activity_tab;
            break;
        case TAB_STYLE_ALL_TOP:
            layoutResId = R.layout.slib_activity_tab_all_top;
            break;
        case TAB_STYLE_CENTER_TOP:
            layoutResId = R.layout.slib_activity_tab_center_top;
            break;
        }
        setContentView(layoutResId);
        // Registers with the base class's rdm; each update shows, hides or moves the red dot
        // through updateRedDot.
        rdm.register(2, new SRedDotManager.EventHandler() {
            @Override
            public void onUpdate(boolean isVisible) {
                log("SRedDotManager onUpdate " + isVisible);
                updateRedDot(isVisible);
            }
        });
        // Copied after onFrameworkCreate, so a home page chosen there becomes the first current
        // page.
        mCurPageIndex = homePageIndex;
        // Read before init, because init's listener and selectPage already rely on it.
        mIsRtl = SScreen.isRTL();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setupSystemBars(this, R.id.slib_avt_lay_status_bar,
                R.id.slib_avt_lay_navigation_bar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pop-up that is still pending, so it cannot start while the activity is paused; a
        // new handler is made at the next page change.
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnimRunnable);
            mHandler = null;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Each fragment that finished its setup gets onRelease before the activity's own teardown
        // runs.
        for (int i = 0; i < getTabCount(); i++) {
            STabFragmentBase f = getTab(i);
            if (f != null && f.initFinished()) {
                f.onRelease();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the fragment of the current pager item only; other tabs never see them.
        STabFragmentBase f = getCurTab();
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey) {
                return true;
            }
            // When the current fragment returns true from onBackPressed it has taken the key, and
            // super.onKeyDown is not called because of the short-circuit.
            boolean waitForCallback = false;
            STabFragmentBase f = getCurTab();
            if (f != null) {
                waitForCallback = f.onBackPressed();
            }
            // Returns false only when neither the fragment nor the base class handled back;
            // otherwise the event counts as consumed.
            if (!waitForCallback && !super.onKeyDown(keyCode, event)) {
                return false;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void init() {
        log("init");

        // Blocks the pager listener for the rest of setup; turned on again just before the final
        // selectPage.
        mUpdateFinished = false;
        mToSelectPageIndex = mCurPageIndex;

        mViewPager = findViewById(R.id.slib_avt_vp_cont);
        // Example: 5 pages give 4, which is capped to 2; 2 pages give 1. The cap limits how many
        // neighbouring fragments stay alive.
        int limit = mTabPageInfoList.length - 1;
        if (limit > BUFFERED_PAGE_MAX_SIZE) {
            limit = BUFFERED_PAGE_MAX_SIZE;
        }
        mViewPager.setOffscreenPageLimit(limit);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
                if (!mUpdateFinished) {
                    return;
                }

                final int curIndex;
                // Maps the pager position to a logical index. Example with 4 pages in
                // right-to-left: position 0 gives index 3.
                if (mIsRtl) {
                    curIndex = mTabPageInfoList.length - 1 - position;
                } else {
                    curIndex = position;
                }
                if (positionOffset != 0f) {
                    // Skipped while a tab click or selectPage is moving the pager, so the tab row
                    // does not animate during the jump.
                    if (!mDoNotScroll) {
                        scrollPage(curIndex, positionOffset);
                    }
                    // Posts to the next turn of the loop, so the fragment's onPageScroll runs
                    // after the pager finishes this callback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            STabFragmentBase f = getCurTab();
                            if (f != null) {
                                f.onPageScroll(positionOffset);
                            }
                        }
                    });
                } else {
                    // An offset of 0 on the page already current changes nothing; only a new index
                    // redraws the header and tab row and schedules the pop-up.
                    if (curIndex != mCurPageIndex) {
                        log("onScrolledAtPage at " + curIndex);
                        onScrolledAtPage(curIndex);
                        if (mHandler == null) {
                            mHandler = new Handler();
                        }
                        mHandler.postDelayed(mAnimRunnable, 30);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
                if (!mUpdateFinished) {
                    return;
                }
                // An idle pager ends the drag, so the stored previous offset goes back to 0.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollPageReset();
                }
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        // The adapter gets the page count; right-to-left mapping happens in its getItem.
        mViewPager.setAdapter(new TabPagerAdapter(this, fm, mTabPageInfoList.length));
        // Order matters: updateTitle hides the left top button, and updateTopButton then shows it
        // again when the current page has one.
        updateTitle();
        updateTopButton();
        setupNav();
        scrollPageReset();

        mUpdateFinished = true;

        // Moves the pager to the home page, or to a page requested while setup was running.
        selectPage(mToSelectPageIndex);
    }

    /**
     * Uses FragmentPagerAdapter.instantiateItem to get the fragment for the current pager item,
     * which returns the one already in the FragmentManager or creates it through getItem.
     */
    private STabFragmentBase getCurTab() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return null;
        }
        int pos = mViewPager.getCurrentItem();
        return (STabFragmentBase)((FragmentPagerAdapter)adapter).instantiateItem(mViewPager, pos);
    }

    /**
     * Takes a pager position, not a logical index; null for positions outside the adapter's range
     * or before an adapter is set.
     */
    private STabFragmentBase getTab(int pos) {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null || pos < 0 || pos >= adapter.getCount()) {
            return null;
        }
        return (STabFragmentBase)((FragmentPagerAdapter)adapter).instantiateItem(mViewPager, pos);
    }

    private int getTabCount() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        return adapter.getCount();
    }

    private void setupNav() {
        // Nothing to lay out for a missing or empty page list; the tab row keeps its XML state.
        if (mTabPageInfoList == null || mTabPageInfoList.length == 0) {
            return;
        }

        LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
        LinearLayout lineLayout = findViewById(R.id.slib_avt_lay_line);
        if (!showTabIcons) {
            navLayout.setVisibility(View.GONE);
            if (lineLayout != null) {
                lineLayout.setVisibility(View.GONE);
            }
        } else {
            mRedDotHostParent = navLayout;
            navLayout.setVisibility(View.VISIBLE);
            if (lineLayout != null) {
                lineLayout.setVisibility(View.VISIBLE);
            }

            // Also runs for the normal style, since both constants are 0. The center button always
            // gets a listener, even while hidden, and reports the logical index current at click
            // time.
            if (tabStyle == TAB_STYLE_BOTTOM_TAB) {
                ImageView buttonView = findViewById(R.id.slib_avt_sib_center);
                if (centerButtonResId == 0) {
                    buttonView.setVisibility(View.GONE);
                } else {
                    buttonView.setImageResource(centerButtonResId);
                    buttonView.setVisibility(View.VISIBLE);
                }
                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCenterButtonClicked(mCurPageIndex);
                    }
                });
            }

            // In the center-top layout the nav row starts with 2 extra children, followed by one
            // group of 3 (layout, icon, text) per tab. Example: 20 children give (20 - 2) / 3 = 6
            // slots.
            int extra = 0;
            int step = 1;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                extra = 2;
                step = 3;
            }
            // For the other styles each child is one tab slot, so the slot count is the child
            // count.
            int size = (navLayout.getChildCount() - extra) / step;
            for (int i = 0; i < size; i++) {
                int pageIndex = i;
                boolean visible;
                // All-top and center-top show one slot per page, in order, and hide the slots past
                // the page count, up to TAB_PAGE_MAX.
                if (tabStyle == TAB_STYLE_ALL_TOP) {
                    if (i >= TAB_PAGE_MAX) {
                        break;
                    }
                    if (i >= mTabPageInfoList.length) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
                    if (i >= TAB_PAGE_MAX) {
                        break;
                    }
                    if (i >= mTabPageInfoList.length) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                } else if (tabStyle == TAB_STYLE_BOTTOM_TAB) {
                    // slot 3 holds the center button, pages are split around it
                    if (i == 3) {
                        if (centerButtonResId == 0) {
                            LinearLayout buttonLayout = (LinearLayout) navLayout.getChildAt(i);
                            buttonLayout.setVisibility(View.GONE);
                        } else {
                            LinearLayout buttonLayout = (LinearLayout) navLayout.getChildAt(i);
                            buttonLayout.setVisibility(View.VISIBLE);
                        }
                        continue;
                    } else if (i >= 3) {
                        // Right-hand slots 4 and up take the second half of the pages. Example
                        // with 5 pages: the left slots 0 to 2 show pages 0 to 2, and slots 4 and 5
                        // show pages (5 + 1) / 2 + 0 = 3 and 4, visible while i <= 3 + 5 / 2 = 5.
                        pageIndex = (mTabPageInfoList.length + 1) / 2 + i - 4;
                        if (i > 3 + mTabPageInfoList.length / 2) {
                            visible = false;
                        } else {
                            visible = true;
                        }
                    } else {
                        pageIndex = i;
                        // Left slots show pages 0 through (n - 1) / 2. Example: 4 pages leave
                        // slots 0 and 1 visible, and the right side starts at page 2 in slot 4.
                        if (i > (mTabPageInfoList.length - 1) / 2) {
                            visible = false;
                        } else {
                            visible = true;
                        }
                    }
                } else {
                    visible = i < mTabPageInfoList.length;
                }

                log("== i " + i);
                log("== index " + pageIndex);
                log("== visible " + visible);

                if (tabStyle == TAB_STYLE_CENTER_TOP) {
                    // Skips the 2 leading children. Slot i uses children 2 + 3i (row layout), 2 +
                    // 3i + 1 (icon) and 2 + 3i + 2 (label); both icon and label get click
                    // listeners.
                    int childIndex = extra + step * i;
                    LinearLayout layLayout = (LinearLayout) navLayout.getChildAt(childIndex);
                    ImageView icoImageView = (ImageView) navLayout.getChildAt(childIndex + 1);
                    TextView txtTextView = (TextView) navLayout.getChildAt(childIndex + 2);
                    if (visible) {
                        setupTabItems(icoImageView, txtTextView, mTabPageInfoList[pageIndex], pageIndex);
                        layLayout.setVisibility(View.VISIBLE);
                        icoImageView.setVisibility(View.VISIBLE);
                        txtTextView.setVisibility(View.VISIBLE);

                        // Captures the logical page index, so clicks ignore right-to-left
                        // mirroring until onTabItemClick maps them back.
                        final int index = pageIndex;
                        icoImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onTabItemClick(index);
                            }
                        });
                        txtTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onTabItemClick(index);
                            }
                        });
                    } else {
                        layLayout.setVisibility(View.GONE);
                        icoImageView.setVisibility(View.GONE);
                        txtTextView.setVisibility(View.GONE);
                    }
                } else {
                    // Non-center styles treat child 0 of each slot layout as the icon and child 1
                    // as the label, with one listener on the whole slot.
                    LinearLayout layout = (LinearLayout) navLayout.getChildAt(i);
                    if (visible) {
                        setupTabItems((ImageView) layout.getChildAt(0), (TextView) layout.getChildAt(1), mTabPageInfoList[pageIndex], pageIndex);
                        layout.setVisibility(View.VISIBLE);

                        final int index = pageIndex;
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onTabItemClick(index);
                            }
                        });
                    } else {
                        layout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void onTabItemClick(final int index) {
        // Set before the jump so scrollPage leaves the tab row alone while the pager moves to the
        // clicked tab.
        mDoNotScroll = true;
        // Logical index to pager position, the inverse of TabPagerAdapter.getItem's mapping.
        mViewPager.setCurrentItem(mIsRtl ? (mTabPageInfoList.length - 1 - index) : index);
    }

    private void updateTitle() {
        log("updateTitle: " + mCurPageIndex);
        View titleLayout = findViewById(R.id.slib_avt_lay_title);
        if (titleLayout == null) {
            return;
        }
        if (!showHeader) {
            titleLayout.setVisibility(View.GONE);
            return;
        }
        titleLayout.setVisibility(View.VISIBLE);
        if (mTabPageInfoList == null || mTabPageInfoList.length == 0) {
            return;
        }
        // Clamps an out-of-range current index to the last page, so the array read below stays
        // inside the array.
        if (mCurPageIndex >= mTabPageInfoList.length) {
            mCurPageIndex = mTabPageInfoList.length - 1;
        }
        STabPageInfo info = mTabPageInfoList[mCurPageIndex];
        STextView titleSTextView = findViewById(R.id.slib_avt_stv_title);
        // An explicit title string wins over titleResId; with neither set the title is empty.
        titleSTextView.setText(info.title != null ? info.title : (info.titleResId != 0 ? getString(info.titleResId) : ""));
        titleSTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STabFragmentBase f = getCurTab();
                if (f != null) {
                    f.onTitleBtnClick();
                }
            }
        });

        View buttonLeft = findViewById(R.id.slib_avt_sib_button_left);
        View gapLeft = findViewById(R.id.slib_avt_v_gap_left);
        if (buttonLeft != null) {
            // INVISIBLE keeps the button's space in the layout, so a centered title stays
            // centered; GONE gives that space to the title. updateTopButton shows the button again
            // when the page has one.
            if (centerHeader) {
                buttonLeft.setVisibility(View.INVISIBLE);
                gapLeft.setVisibility(View.INVISIBLE);
            } else {
                buttonLeft.setVisibility(View.GONE);
                gapLeft.setVisibility(View.GONE);
            }
        }
        // Passing 0, 0 clears any drawables left on the title by the previous page.
        if (info.titleDrawableLeftResId == 0 && info.titleDrawableRightResId == 0) {
            titleSTextView.setDrawables(0, 0);
        } else {
            titleSTextView.setDrawables(info.titleDrawableLeftResId, info.titleDrawableRightResId);
        }
        View statusBar = findViewById(R.id.slib_avt_lay_status_bar);
        // The status bar and title row always get the same background: the shared gradient
        // drawable, or the current page's titleColorResId colour.
        if (gradientHeader) {
            statusBar.setBackgroundResource(R.drawable.xml_tab_header_bg);
            titleLayout.setBackgroundResource(R.drawable.xml_tab_header_bg);
        } else {
            int color = ContextCompat.getColor(this, info.titleColorResId);
            statusBar.setBackgroundColor(color);
            titleLayout.setBackgroundColor(color);
        }
    }

    public void setStatusBarColor(int color) {
        findViewById(R.id.slib_avt_lay_status_bar).setBackgroundColor(color);
    }

    /**
     * Puts back the background that updateTitle would set, undoing setStatusBarColor; without a
     * header the status bar becomes transparent.
     */
    public void clrStatusBarColor() {
        View statusBar = findViewById(R.id.slib_avt_lay_status_bar);
        if (showHeader) {
            if (gradientHeader) {
                statusBar.setBackgroundResource(R.drawable.xml_tab_header_bg);
            } else {
                statusBar.setBackgroundColor(ContextCompat.getColor(this, mTabPageInfoList[mCurPageIndex].titleColorResId));
            }
        } else {
            statusBar.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setTitle(int pos, String title) {
        // Returns before storing anything when the header is hidden, so a title set then is not
        // kept for later.
        if (!showHeader || pos < 0 || pos >= mTabPageInfoList.length) {
            return;
        }
        mTabPageInfoList[pos].title = title;
        STextView titleSTextView = findViewById(R.id.slib_avt_stv_title);
        if (titleSTextView != null && pos == mCurPageIndex) {
            // Non-current pages only keep the new text in their info entry; updateTitle shows it
            // when that page becomes current.
            titleSTextView.setText(mTabPageInfoList[pos].title != null ? mTabPageInfoList[pos].title : (mTabPageInfoList[pos].titleResId != 0 ? getString(mTabPageInfoList[pos].titleResId) : ""));
        }
    }

    /**
     * Resource ids win over URLs in prepareTopButton; passing 0 with a non-empty URL shows the
     * image from that URL instead.
     */
    public void setTopButton(int pos, int btnResId, int btnLeftResId, String btnUrl, String btnLeftUrl) {
        if (pos < 0 || pos >= mTabPageInfoList.length) {
            return;
        }

        mTabPageInfoList[pos].pageTopBtnResId = btnResId;
        mTabPageInfoList[pos].pageTopBtnUrl = btnUrl;
        mTabPageInfoList[pos].pageTopBtnLeftResId = btnLeftResId;
        mTabPageInfoList[pos].pageTopBtnLeftUrl = btnLeftUrl;

        if (pos == mCurPageIndex) {
            updateTopButton();
        }
    }

    private void updateTopButton() {
        // Reads mCurPageIndex unchecked, so it relies on a valid current index.
        STabPageInfo info = mTabPageInfoList[mCurPageIndex];
        // A null return means no button to show on that side, and no listener is attached; a shown
        // button always reports to whichever fragment is current at click time.
        ImageView button = prepareTopButton(R.id.slib_avt_sib_button, info.pageTopBtnResId, info.pageTopBtnUrl);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    STabFragmentBase f = getCurTab();
                    if (f != null) {
                        f.onTopBtnClick();
                    }
                }
            });
        }
        ImageView buttonLeft = prepareTopButton(R.id.slib_avt_sib_button_left, info.pageTopBtnLeftResId, info.pageTopBtnLeftUrl);
        if (buttonLeft != null) {
            buttonLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    STabFragmentBase f = getCurTab();
                    if (f != null) {
                        f.onTopBtnLeftClick();
                    }
                }
            });
        }
    }

    /**
     * Sets up one header button in one of three ways: a drawable resource sized 48dp square with
     * no margins, a URL image sized 34dp with 7dp margins, or hidden. It returns null when the
     * view is missing or hidden.
     */
    private ImageView prepareTopButton(int viewId, int btnResId, String btnUrl) {
        ImageView buttonView = findViewById(viewId);
        if (buttonView == null) {
            return buttonView;
        }
        if (btnResId != 0) {
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setScaleType(ImageView.ScaleType.CENTER);
            buttonView.setImageResource(btnResId);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) buttonView.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.width = SScreen.dp2Px(ICON_HEIGHT_IN_DP);
            layoutParams.height = SScreen.dp2Px(ICON_HEIGHT_IN_DP);
            buttonView.setLayoutParams(layoutParams);
        } else {
            if (btnUrl == null || btnUrl.isEmpty()) {
                // INVISIBLE in the center-top style, or in the bottom-tab style with a centered
                // header, keeps the empty space so the title stays centered.
                if (tabStyle == TAB_STYLE_CENTER_TOP
                        || (tabStyle == TAB_STYLE_BOTTOM_TAB && centerHeader)) {
                    buttonView.setVisibility(View.INVISIBLE);
                } else {
                    buttonView.setVisibility(View.GONE);
                }
                // Clears the listener left from a page that did have a button.
                buttonView.setOnClickListener(null);
                return null;
            } else {
                buttonView.setVisibility(View.VISIBLE);
                buttonView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int margin = SScreen.dp2Px(URL_MARGIN_IN_DP);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) buttonView.getLayoutParams();
                layoutParams.topMargin = margin;
                layoutParams.bottomMargin = margin;
                layoutParams.rightMargin = margin;
                layoutParams.leftMargin = margin;
                layoutParams.width = SScreen.dp2Px(URL_HEIGHT_IN_DP);
                layoutParams.height = SScreen.dp2Px(URL_HEIGHT_IN_DP);
                buttonView.setLayoutParams(layoutParams);
                try {
                    // Half the side length, so the rounded corners turn the square image into a
                    // circle.
                    int radius = SScreen.dp2Px(URL_HEIGHT_IN_DP) / 2;
                    Glide.with(STabActivityBase.this)
                            .load(btnUrl)
                            .apply(
                                    new RequestOptions().transforms(
                                            new RoundedCorners(radius)))
                            .into(buttonView);
                } catch (Exception e) {
                    // A failure to start the Glide load is only logged, and the button stays
                    // visible.
                    log("Exception: " + e.getMessage());
                }
            }
        }
        return buttonView;
    }

    /**
     * Changes only the resource id; the stored URLs stay, so a 0 here shows a URL image if one was
     * set earlier.
     */
    public void setTopButton(int pos, int btnResId) {
        if (pos < 0 || pos >= mTabPageInfoList.length) {
            return;
        }

        mTabPageInfoList[pos].pageTopBtnResId = btnResId;
        if (pos == mCurPageIndex) {
            updateTopButton();
        }
    }

    void onRdmUpdate() {
        // Forwards to rdm.onResume, so code holding this activity can make the red dot manager run
        // again.
        rdm.onResume();
    }

    private void updateRedDot(final boolean isVisible) {
        final View redDot = findViewById(R.id.slib_avt_iv_red_dot);
        if (redDot == null) {
            return;
        }
        if (!isVisible) {
            redDot.setVisibility(View.INVISIBLE);
            return;
        }
        final LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
        // Tab mode: needs tab icons, the bottom-tab or normal style, and a page index. Pages past
        // the left half shift by 4 - (n + 1) / 2 to skip the center slot. Example with 5 pages:
        // page 3 becomes 3 + 4 - 3 = 4, the same slot setupNav uses.
        if (showTabIcons && tabStyle == TAB_STYLE_BOTTOM_TAB && faqRedDotPageIndex >= 0) {
            int faqPageIndex = faqRedDotPageIndex;
            if (faqPageIndex > (mTabPageInfoList.length - 1) / 2) {
                faqPageIndex += 4 - (mTabPageInfoList.length + 1) / 2;
            }
            if (faqPageIndex < 0 || faqPageIndex >= navLayout.getChildCount()) {
                redDot.setVisibility(View.INVISIBLE);
                return;
            }
            LinearLayout faqTab = (LinearLayout) navLayout.getChildAt(faqPageIndex);
            // Before the first layout pass the nav row has no size, so the dot stays hidden and
            // this retries every 10 ms until the row has been measured.
            if (navLayout.getWidth() <= 0 || navLayout.getHeight() <= 0) {
                redDot.setVisibility(View.INVISIBLE);
                redDot.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateRedDot(isVisible);
                    }
                }, 10);
                return;
            }
            redDot.setVisibility(View.VISIBLE);
            float x = navLayout.getX();
            float y = navLayout.getY();
            x += faqTab.getX();
            y += faqTab.getY();
            View tabIconView = faqTab.getChildAt(0);
            // Lands on the right edge of an icon tabIconWidthDp wide centered in the icon view.
            // Example: a 60 px view with an 18dp icon at density 2 (36 px) gives (60 + 36) / 2 =
            // 48, which is 18 px right of the center at 30.
            x += tabIconView.getX() + (tabIconView.getWidth() + SScreen.dp2Px(tabIconWidthDp)) / 2f;
            // Lifts the dot by 30% of its own height so it overlaps the icon's top edge.
            y += tabIconView.getY() - (redDot.getHeight() * 0.3f);
            redDot.setX(x);
            redDot.setY(y);
        } else if ((tabStyle == TAB_STYLE_BOTTOM_TAB || tabStyle == TAB_STYLE_CENTER_TOP) && faqRedDotButtonIndex >= 0) {
            if (navLayout.getWidth() <= 0 || navLayout.getHeight() <= 0) {
                redDot.setVisibility(View.INVISIBLE);
                redDot.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateRedDot(isVisible);
                    }
                }, 10);
                return;
            }
            redDot.setVisibility(View.VISIBLE);
            float x = navLayout.getX();
            float y = navLayout.getY();
            View buttonView;
            if (faqRedDotButtonIndex == 0) {
                buttonView = findViewById(R.id.slib_avt_sib_button_left);
            } else {
                buttonView = findViewById(R.id.slib_avt_sib_button);
            }
            x += buttonView.getX() + buttonView.getWidth();
            y += buttonView.getY();
            x += SScreen.dpToPx(faqRedDotButtonOffsetDpX);
            y += SScreen.dpToPx(faqRedDotButtonOffsetDpY);
            redDot.setX(x);
            redDot.setY(y);
        } else {
            redDot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redraws the tab row after a page change: it re-highlights the visible slots through
     * setupTabItems and leaves click listeners as setupNav made them.
     */
    private void updateNav() {
        if (!showTabIcons || mTabPageInfoList == null || mTabPageInfoList.length == 0) {
            return;
        }

        log("updateNav: " + mCurPageIndex);
        LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);

        int extra = 0;
        int step = 1;
        if (tabStyle == TAB_STYLE_CENTER_TOP) {
            extra = 2;
            step = 3;
        }
        int size = (navLayout.getChildCount() - extra) / step;
        for (int i = 0; i < size; i++) {
            int pageIndex = i;
            boolean visible;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                if (i >= TAB_PAGE_MAX) {
                    break;
                }
                if (i < mTabPageInfoList.length) {
                    visible = true;
                } else {
                    visible = false;
                }
                int childIndex = extra + step * i;
                LinearLayout layLayout = (LinearLayout) navLayout.getChildAt(childIndex);
                ImageView icoImageView = (ImageView) navLayout.getChildAt(childIndex + 1);
                TextView txtTextView = (TextView) navLayout.getChildAt(childIndex + 2);

                if (visible) {
                    layLayout.setVisibility(View.VISIBLE);
                    icoImageView.setVisibility(View.VISIBLE);
                    txtTextView.setVisibility(View.VISIBLE);
                    setupTabItems(icoImageView, txtTextView, mTabPageInfoList[pageIndex], pageIndex);
                } else {
                    layLayout.setVisibility(View.GONE);
                    icoImageView.setVisibility(View.GONE);
                    txtTextView.setVisibility(View.GONE);
                }
            } else {
                LinearLayout layout = (LinearLayout) navLayout.getChildAt(i);
                // Pivot at bottom-left and scale 1 undo the scaling scrollPage applied during the
                // drag; navPopUp then starts from scale 1.
                layout.setPivotX(0);
                layout.setPivotY(layout.getHeight());
                layout.setScaleX(1f);
                layout.setScaleY(1f);

                if (tabStyle == TAB_STYLE_ALL_TOP) {
                    if (i >= TAB_PAGE_MAX) {
                        break;
                    }
                    if (i < mTabPageInfoList.length) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                } else if (tabStyle == TAB_STYLE_BOTTOM_TAB) {
                    // Slot 3 holds the center button, and only its visibility is refreshed here.
                    if (i == 3) {
                        if (centerButtonResId == 0) {
                            layout.setVisibility(View.GONE);
                        } else {
                            layout.setVisibility(View.VISIBLE);
                        }
                        continue;
                    } else if (i >= 3) {
                        pageIndex = (mTabPageInfoList.length + 1) / 2 + i - 4;
                        if (i > 3 + mTabPageInfoList.length / 2) {
                            visible = false;
                        } else {
                            visible = true;
                        }
                    } else {
                        pageIndex = i;
                        if (i > (mTabPageInfoList.length - 1) / 2) {
                            visible = false;
                        } else {
                            visible = true;
                        }
                    }
                } else {
                    visible = i < mTabPageInfoList.length;
                }
                // Outside the center-top style, visibility was fixed by setupNav, so only visible
                // slots are redrawn here.
                if (visible) {
                    setupTabItems((ImageView) layout.getChildAt(0), (TextView) layout.getChildAt(1), mTabPageInfoList[pageIndex], pageIndex);
                }
            }

            log("-- i " + i);
            log("-- index " + pageIndex);
            log("-- visible " + visible);
        }
    }

    /**
     * Parameter i is the logical page index. The current page gets its highlight icon and title
     * colour; others get the dimmed icon and colour. Either icon is hidden when its resource id is
     * 0.
     */
    private void setupTabItems(ImageView icoImageView, TextView txtTextView, STabPageInfo info, int i) {
        ViewGroup.MarginLayoutParams iconLayoutParams = (ViewGroup.MarginLayoutParams) icoImageView.getLayoutParams();
        log("mCurPageIndex " + mCurPageIndex);
        log("mCurPageIndex i " + i);
        if (i == mCurPageIndex) {
            // All-top: the current tab shows a 36dp icon and its label, the others a 24dp icon
            // with a 6dp top margin and no label.
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                iconLayoutParams.width = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                iconLayoutParams.height = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                iconLayoutParams.topMargin = SScreen.dp2Px(0);
                txtTextView.setVisibility(View.VISIBLE);
            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
                txtTextView.setVisibility(View.VISIBLE);
                txtTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            }
            if (info.pageHiIconResId == 0) {
                icoImageView.setVisibility(View.GONE);
            } else {
                icoImageView.setVisibility(View.VISIBLE);
                icoImageView.setImageResource(info.pageHiIconResId);
            }
            txtTextView.setTextColor(ContextCompat.getColor(this, info.titleColorResId));
        } else {
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                iconLayoutParams.width = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                iconLayoutParams.height = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                iconLayoutParams.topMargin = SScreen.dp2Px(TOP_ICON_MARGIN_SIZE_IN_DP);
                txtTextView.setVisibility(View.GONE);
            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
                txtTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                txtTextView.setVisibility(View.VISIBLE);
            }
            if (info.pageBgIconResId == 0) {
                icoImageView.setVisibility(View.GONE);
            } else {
                icoImageView.setVisibility(View.VISIBLE);
                icoImageView.setImageResource(info.pageBgIconResId);
            }
            txtTextView.setTextColor(ContextCompat.getColor(this, R.color.colorTabDimmed));
        }
        // Only the all-top style changes the icon's size and margin, so the other styles keep
        // their XML layout parameters.
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            icoImageView.setLayoutParams(iconLayoutParams);
        }
        // tabNameResId must name a string resource; getString throws for an id it cannot find.
        txtTextView.setText(getString(info.tabNameResId));
        // Resets alpha to 1 on both views of every tab this call draws.
        icoImageView.setAlpha(1f);
        txtTextView.setAlpha(1f);
    }

    /**
     * Hook for subclasses. The default only logs; it gets the logical page current at click time.
     */
    protected void onCenterButtonClicked(int curPageIndex) {
        log("onCenterButtonClicked " + curPageIndex);
    }

    public void setTitleDrawables(int pos, int resLeft, int resRight) {
        // Like setTitle, it does nothing while the header is hidden; otherwise it stores the ids
        // and redraws only for the current page.
        if (!showHeader || pos < 0 || pos >= mTabPageInfoList.length) {
            return;
        }

        STabPageInfo info = mTabPageInfoList[pos];
        info.titleDrawableLeftResId = resLeft;
        info.titleDrawableRightResId = resRight;
        if (pos == mCurPageIndex) {
            STextView titleSTextView = findViewById(R.id.slib_avt_stv_title);
            if (info.titleDrawableLeftResId == 0 && info.titleDrawableRightResId == 0) {
                titleSTextView.setDrawables(0, 0);
            } else {
                titleSTextView.setDrawables(info.titleDrawableLeftResId, info.titleDrawableRightResId);
            }
        }
    }

    public void setBgColor(int color) {
        findViewById(R.id.slib_avt_lay_body).setBackgroundColor(color);
    }

    /**
     * Unlike selectPage, leaves mDoNotScroll false, so the tab row follows the pager's animated
     * scroll; indexes past the last page are ignored.
     */
    public void scrollToPage(int pos) {
        if (mTabPageInfoList == null
                || (pos >= mTabPageInfoList.length)) {
            return;
        }
        mDoNotScroll = false;
        mViewPager.setCurrentItem(mIsRtl ? (mTabPageInfoList.length - 1 - pos) : pos);
    }

    public void selectPage(int pos) {
        if (mTabPageInfoList == null
                || (pos < 0 || pos >= mTabPageInfoList.length)) {
            return;
        }

        log("selectPage out " + pos);
        // While init is still running the request is stored, and init selects it after the
        // listener is enabled.
        if (!mUpdateFinished) {
            mToSelectPageIndex = pos;
            return;
        }
        mToSelectPageIndex = -1;
        log("selectPage in " + pos);
        // Suppresses scrollPage for this jump; onScrolledAtPage clears the flag once the pager
        // settles on the new page.
        mDoNotScroll = true;
        mViewPager.setCurrentItem(mIsRtl ? (mTabPageInfoList.length - 1 - pos) : pos);
    }

    /**
     * Parameter offset is a logical page index. Title refresh happens only in the bottom-tab or
     * normal style; the top buttons and the tab row are refreshed in every style.
     */
    private void onScrolledAtPage(int offset) {
        if (mTabPageInfoList == null
                || (offset >= mTabPageInfoList.length)) {
            return;
        }
        log("onScrolledAtPage");
        mDoNotScroll = false;
        mCurPageIndex = offset;
        if (tabStyle == TAB_STYLE_BOTTOM_TAB) {
            updateTitle();
        }
        updateTopButton();
        updateNav();
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    /**
     * All-top only: shrinks the current tab as the pager leaves it. When position equals the
     * current page the drag heads to the next page, so the offset is flipped; at 0.1 that gives
     * 0.9 and a scale of 0.97, and at 0.9 a scale of 0.73.
     */
    private void scrollPage(int position, float positionOffset) {
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= navLayout.getChildCount()) {
                return;
            }
            if (position == mCurPageIndex) {
                positionOffset = 1.0f - positionOffset;
            }

            LinearLayout layout = (LinearLayout) navLayout.getChildAt(mCurPageIndex);
            float scaleX = 0.3f * positionOffset + ALL_TOP_BASE_SCALE;
            layout.setScaleX(scaleX);
            layout.setScaleY(scaleX);
        }
    }

    /**
     * All-top only: cancels any running pop-up, then grows the current tab from 1.0 to 1.2 over
     * 200 ms, and the end listener chains navResume.
     */
    private void navPopUp() {
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= navLayout.getChildCount()) {
                return;
            }
            LinearLayout layout = (LinearLayout) navLayout.getChildAt(mCurPageIndex);
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            mAnimatorSet = new AnimatorSet();
            Collection<Animator> animators = new ArrayList<>();
            ObjectAnimator objectAnimatorX = new ObjectAnimator();
            objectAnimatorX.setTarget(layout);
            objectAnimatorX.setPropertyName("scaleX");
            objectAnimatorX.setFloatValues(1.0f, NAV_POP_UP_SCALE);
            animators.add(objectAnimatorX);
            ObjectAnimator objectAnimatorY = new ObjectAnimator();
            objectAnimatorY.setTarget(layout);
            objectAnimatorY.setPropertyName("scaleY");
            objectAnimatorY.setFloatValues(1.0f, NAV_POP_UP_SCALE);
            animators.add(objectAnimatorY);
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
            mAnimatorSet.playTogether(animators);
            mAnimatorSet.start();
        }
    }

    /**
     * Shrinks the tab from 1.2 back to 1.0 over 100 ms, then clears mAnimatorSet so a later check
     * knows no animation is running.
     */
    private void navResume() {
        if (mAnimatorSet != null && tabStyle == TAB_STYLE_ALL_TOP) {
            LinearLayout navLayout = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= navLayout.getChildCount()) {
                return;
            }
            LinearLayout layout = (LinearLayout) navLayout.getChildAt(mCurPageIndex);
            mAnimatorSet = new AnimatorSet();
            Collection<Animator> animators = new ArrayList<>();
            ObjectAnimator objectAnimatorX = new ObjectAnimator();
            objectAnimatorX.setTarget(layout);
            objectAnimatorX.setPropertyName("scaleX");
            objectAnimatorX.setFloatValues(NAV_POP_UP_SCALE, 1.0f);
            animators.add(objectAnimatorX);
            ObjectAnimator objectAnimatorY = new ObjectAnimator();
            objectAnimatorY.setTarget(layout);
            objectAnimatorY.setPropertyName("scaleY");
            objectAnimatorY.setFloatValues(NAV_POP_UP_SCALE, 1.0f);
            animators.add(objectAnimatorY);
            mAnimatorSet.setInterpolator(new LinearInterpolator());
            mAnimatorSet.setDuration(NAV_ANIM_DURATION / 2);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mAnimatorSet = null;
                }
            });
            mAnimatorSet.playTogether(animators);
            mAnimatorSet.start();
        }
    }

    private void scrollPageAlpha(int position, float positionOffset) {
        if (!showTabIcons) {
            return;
        }
    }

    private void scrollPageReset() {
        mPrevOffset = 0;
    }

    protected void updateCurrentPage() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread with one; the current fragment's update runs on a later turn of that loop.
        new Handler().post(new Runnable() {
            @Override public void run() {
                STabFragmentBase f = getCurTab();
                if (f != null) {
                    f.update();
                }
            }
        });
    }

    private static void log(String cont) {
        // With DEBUG false nothing is logged, though callers still build their strings.
        if (DEBUG) {
            Log.d(TAG, cont);
        }
    }

    /**
     * Static nested class that reaches the activity through mHost, giving the pager a fixed page
     * count and the fragment for each position.
     */
    private static class TabPagerAdapter extends FragmentPagerAdapter {
        private int mPageSize;
        private STabActivityBase mHost;

        TabPagerAdapter(STabActivityBase host, FragmentManager fm, int size) {
            super(fm);
            mHost = host;
            mPageSize = size;
        }

        @Override public Fragment getItem(int position) {
            log("getItem position " + position);
            if (position < 0 || position >= mPageSize) {
                return null;
            }

            int pos = position;
            log("getItem pos " + pos);
            // Mirrors positions in right-to-left layouts. Example with 3 pages: position 0 asks
            // getSTabPage for page 2.
            if (mHost.mIsRtl) {
                pos = mPageSize - 1 - position;
            }
            log("getItem pos " + pos);

            return mHost.getSTabPage(pos);
        }

        @Override public int getCount() {
            log("getCount");
            return mPageSize;
        }
    }
}
