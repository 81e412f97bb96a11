/*
 * Runs a multi-page guide screen on a ViewPager2. A subclass's onFrameworkCreate returns the page
 * count and may set the layout flags; init then shows or hides the header, footer and buttons and
 * attaches an adapter that asks createPage for each page and keeps it in mPageFragments. Page
 * moves go to the pager through selectPage or scrollToPage, and the page-change callback reports
 * the settled page back through onScrolledAtPage, which sets mCurPageIndex. Skipping, or stepping
 * past the last page, stores the page count as the guide step id and finishes; the static check
 * and showPage launch the guide.
 */
package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextButton;

public abstract class SGuideActivityBase extends SActivityBase {
    protected static final float DEF_BUTTON_AREA_HEIGHT_DP = 145;
    private static final String TAG = "SGuideActivityBase";
    private static final boolean DEBUG = false;
    /**
     * Intent extra written by showPage and read in parseIntentExtra, holding the zero-based page
     * to open.
     */
    private static final String EXTRA_PAGE_NUM = "EXTRA_PAGE_NUM";
    protected int backgroundRes = 0;
    protected boolean showHeader = true;
    protected boolean showDefButton = true;
    protected float footerHeightDp = 0;
    private ViewPager2 mViewPager;
    /**
     * One slot per page, sized from onFrameworkCreate; a slot stays null until the adapter creates
     * that page, which is why callers check for null first.
     */
    private SPageFragmentBase[] mPageFragments;
    /**
     * Index the activity treats as current; onScrolledAtPage sets it whenever the pager settles,
     * and nextStep and previousStep also change it ahead of the move.
     */
    private int mCurPageIndex = 0;
    /**
     * Page waiting to be shown while init runs; -1 once a selection has been applied.
     */
    private int mToSelectPageIndex = -1;
    /**
     * False while init builds the views, so selectPage only remembers the index and the scroll
     * callback drops events until the adapter is set.
     */
    private boolean mUpdateFinished = false;
    private boolean mDoNotScroll = false;
    private EventHandler mEventHandler;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public interface EventHandler {
        void onStepOver();
    }

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        // Inherited settings, assigned before super.onCreate runs.
        fullscreen = true;
        passwordProtectLayResId = R.id.slib_atg_lay_password_protect;
        adNotifyBarResId = R.id.slib_atg_anb_bar;
        super.onCreate(savedInstanceState);
        log("onCreate");
        // The subclass returns the page count here and may set backgroundRes, showHeader,
        // showDefButton and footerHeightDp, which are read below and in init, so they must be set
        // during this call.
        int pageCount = onFrameworkCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_tab_guide);
        View view = findViewById(R.id.slib_activity_tab_guide);
        if (backgroundRes != 0) view.setBackgroundResource(backgroundRes);
        // Sized before init because the adapter's getItemCount and createFragment use this array.
        mPageFragments = new SPageFragmentBase[pageCount];
        mCurPageIndex = 0;
        init();
    }

    protected abstract SPageFragmentBase createPage(int index);

    protected abstract int onFrameworkCreate(@Nullable Bundle savedInstanceState);

    @Override
    protected void onResume() {
        super.onResume();
        parseIntentExtra();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the callback registered in init.
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        super.onDestroy();
    }

    /**
     * Runs on every resume: after showPage(activity, cls, 2) the extra is 2, so page 2 is selected
     * again each time the activity resumes. Extras without the key select page 0, and out-of-range
     * values are dropped by selectPage.
     */
    protected void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int pageIndex = extras.getInt(EXTRA_PAGE_NUM, 0);
            selectPage(pageIndex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With disableBackKey set, the key is consumed and neither the page nor the default
            // handling sees it.
            if (disableBackKey) return true;
            // The current page gets the back key first; if it doesn't consume it, fall back to default handling
            boolean done = true;
            if (mPageFragments[mCurPageIndex] != null)
                done = !mPageFragments[mCurPageIndex].onBackPressed();
            if (done) {
                done = super.onKeyDown(keyCode, event);
            }
            return done;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void init() {
        log("init");
        mUpdateFinished = false;
        // Starts from the current index, 0 after onCreate, so init ends by showing that page
        // unless selectPage replaces it meanwhile.
        mToSelectPageIndex = mCurPageIndex;
        View lay = findViewById(R.id.slib_atg_lay_header);
        if (showHeader) lay.setVisibility(View.VISIBLE);
        else lay.setVisibility(View.GONE);
        lay = findViewById(R.id.slib_atg_lay_footer);
        if (footerHeightDp > 0) {
            lay.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = lay.getLayoutParams();
            // Footer height is given in dp and converted to pixels; zero or a negative value hides
            // the footer.
            lp.height = SScreen.dp2Px(footerHeightDp);
            lay.setLayoutParams(lp);
        } else {
            lay.setVisibility(View.GONE);
        }
        mViewPager = findViewById(R.id.slib_atg_vp_cont);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Registered before setAdapter; callbacks fired during setup are ignored by the
        // mUpdateFinished check.
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);
        SGuidePagerAdapter pagerAdapter = new SGuidePagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);
        STextButton stbSkip = findViewById(R.id.slib_atg_stb_skip);
        STextButton stbButton = findViewById(R.id.slib_atg_stb_button);
        if (showDefButton) {
            stbSkip.setVisibility(View.VISIBLE);
            stbButton.setVisibility(View.VISIBLE);
        } else {
            stbSkip.setVisibility(View.GONE);
            stbButton.setVisibility(View.GONE);
        }
        stbSkip.setOnClickListener(v -> skip());
        stbButton.setOnClickListener(v -> nextStep());
        mUpdateFinished = true;
        // The flag is set first so this call is applied rather than deferred again.
        selectPage(mToSelectPageIndex);
    }

    /**
     * Only the fragment in the current slot may change the header title; calls from other pages
     * are ignored, and before the array exists any caller is accepted.
     */
    public void setTitle(SPageFragmentBase fragment, String title) {
        log("setTitle " + title);
        if (mPageFragments != null) {
            if (fragment != mPageFragments[mCurPageIndex]) return;
        }
        log("setTitle IN " + title);
        TextView tv = findViewById(R.id.slib_atg_tv_title);
        if (tv != null) tv.setText(title);
    }

    /**
     * Same current-page rule as setTitle, applied to the subtitle view.
     */
    public void setSubTitle(SPageFragmentBase fragment, String subTitle) {
        if (mPageFragments != null) {
            if (fragment != mPageFragments[mCurPageIndex]) return;
        }
        TextView tv = findViewById(R.id.slib_atg_tv_sub_title);
        if (tv != null) tv.setText(subTitle);
    }

    /**
     * Stores the page count as the step id, the same value nextStep stores after the last page,
     * then closes without notifying the event handler.
     */
    public void skip() {
        SConfigsBase.setGuideStepId(mPageFragments.length);
        finish();
    }

    /**
     * Advances one page; on the last page, e.g. index 2 of 3, it notifies the handler, stores 3 as
     * the step id and finishes. The index is bumped before the pager moves, and onScrolledAtPage
     * sets it again once the page settles.
     */
    public void nextStep() {
        if (mCurPageIndex < mPageFragments.length - 1) {
            ++mCurPageIndex;
            selectPage(mCurPageIndex);
        } else if (mCurPageIndex == mPageFragments.length - 1) {
            if (mEventHandler != null) mEventHandler.onStepOver();
            SConfigsBase.setGuideStepId(mPageFragments.length);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Steps back one page; nothing happens on page 0.
     */
    public void previousStep() {
        if (mCurPageIndex > 0) {
            --mCurPageIndex;
            selectPage(mCurPageIndex);
        }
    }

    /**
     * Moves the pager directly, without the deferral selectPage applies while init runs.
     */
    public void scrollToPage(int index) {
        if (mPageFragments == null) return;
        if (index >= mPageFragments.length) return;
        mDoNotScroll = false;
        mViewPager.setCurrentItem(index);
    }

    /**
     * Ignores a null array and out-of-range indexes; before init finishes it only remembers the
     * index, which init applies at its end.
     */
    public void selectPage(int index) {
        if (mPageFragments == null) return;
        if (index < 0) return;
        if (index >= mPageFragments.length) return;
        log("selectPage out " + index);
        if (!mUpdateFinished) {
            mToSelectPageIndex = index;
            return;
        }
        mToSelectPageIndex = -1;
        log("selectPage in " + index);
        mDoNotScroll = true;
        mViewPager.setCurrentItem(index);
    }

    /**
     * The handler is told only when nextStep passes the last page, not on skip.
     */
    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Opens cls when the stored step id is below minStepId: after a 3-page guide is finished or
     * skipped the id is 3, so minStepId 3 no longer opens it while 4 would. The last ad time is
     * set to -1 before launching.
     */
    public static void check(SActivityBase activity, Class<?> cls, int minStepId) {
        if (SConfigsBase.getGuideStepId() < minStepId) {
            if (activity != null) {
                SConfigsBase.setLastShowAdTime(-1);
                Intent intent = new Intent(activity, cls);
                activity.startActivityForResult(intent, null);
                activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
            }
        }
    }

    /**
     * Opens cls at pageNum whatever the stored step id; parseIntentExtra applies the page on
     * resume.
     */
    public static void showPage(SActivityBase activity, Class<?> cls, int pageNum) {
        if (activity != null) {
            Intent intent = new Intent(activity, cls);
            intent.putExtra(EXTRA_PAGE_NUM, pageNum);
            activity.startActivityForResult(intent, null);
            activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Makes position the current page, labels the main button with the start-now string on the
     * last page (position 2 of 3) and next-step otherwise, then updates that page's fragment if it
     * has been created.
     */
    private void onScrolledAtPage(int position) {
        if (mPageFragments == null) return;
        if (position >= mPageFragments.length) return;
        log("onScrolledAtPage " + position);
        mDoNotScroll = false;
        mCurPageIndex = position;
        TextView textView = findViewById(R.id.slib_atg_stb_button);
        textView.setText(position == mPageFragments.length - 1 ? getString(R.string.slib_start_now) : getString(R.string.slib_next_step));
        if (mPageFragments[mCurPageIndex] != null)
            mPageFragments[mCurPageIndex].update();
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            // Events before init finishes are ignored.
            if (!mUpdateFinished) return;
            // A zero offset means the pager has settled on a page
            if (positionOffset == 0) {
                onScrolledAtPage(position);
            }
        }

        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);
        }
    };

    /**
     * Supplies pages from createPage and records each in mPageFragments at its position so the
     * activity can reach it; a later createFragment for the same position overwrites the slot.
     */
    private class SGuidePagerAdapter extends FragmentStateAdapter {
        public SGuidePagerAdapter(SActivityBase activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            SPageFragmentBase fragment = createPage(position);
            if (position >= 0 && position < mPageFragments.length)
                mPageFragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            // The page count is fixed by the array sized in onCreate.
            return mPageFragments.length;
        }
    }

    /**
     * Lets a subclass refresh the current page; skipped while that page's fragment is not created
     * yet.
     */
    protected void updateCurrentPage() {
        if (mPageFragments[mCurPageIndex] != null)
            mPageFragments[mCurPageIndex].update();
    }
}
