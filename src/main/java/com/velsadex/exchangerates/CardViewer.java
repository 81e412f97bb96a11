/*
 * Holds the card pages in a ViewPager2 and keeps three things in step: the list of card ids, the
 * cards stored in DataController and the adapter's notify calls. init loads the ids, adds an
 * auto-located first card when Configs turns auto-locating on, adds a blank tail card, and only
 * then attaches the adapter. Each change ends by reporting the index, the page count and whether
 * the last card is empty to EventHandler. Fragments report activation and closing through the
 * handler built in createCardFragment. Selecting a page makes its fragment start locating and load
 * its formula.
 */
package com.velsadex.exchangerates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.activity.SActivityBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages through card fragments; mCardIds gives the page order and mPageFragments holds the
 * fragments by card id.
 */
public class CardViewer extends LinearLayout {

    private static final boolean DEBUG = false;
    private static final String TAG = "CardViewer";

    /**
     * tailEmpty is true when the last card is not activated, and also when there are no cards.
     */
    public interface EventHandler {
        void onPageChanged(int index, int size, boolean tailEmpty);
    }

    private SActivityBase mHost;
    private EventHandler mEventHandler;
    private List<Integer> mCardIds;
    private final Map<Integer, CardFragment> mPageFragments = new HashMap<>();
    private ViewPager2 mViewPager;
    /**
     * Only onPageSelected acts; the other two callbacks just log.
     */
    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);
            pageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);
        }
    };


    public CardViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout and finds the pager. mCardIds stays null until init(host,
        // eventHandler) runs, so that call must come before the methods that read the list.
        init();
    }

    public CardViewer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public CardViewer(Context context) {
        this(context, null);
    }

    public CardViewer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        inflate(getContext(), R.layout.lay_card_viewer, this);

        mViewPager = findViewById(R.id.cdv_vp_viewer);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void init(SActivityBase host, EventHandler eventHandler) {
        if (host == null) return;

        mHost = host;
        mEventHandler = eventHandler;

        DataController dc = DataController.getInstance(host);
        // The id list is loaded and adjusted before the adapter exists, so the notify calls in
        // updateAutoLocPage and checkTailCard find no adapter and are skipped.
        mCardIds = dc.getCardIds();

        updateAutoLocPage();

        checkTailCard();

        // Keeping two pages off screen on each side lets neighbouring fragments stay alive.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);

        PagerAdapter adapter = new PagerAdapter(mHost);
        mViewPager.setAdapter(adapter);

        // Selects the first page directly, so its fragment starts locating and loads its formula.
        pageSelected(0);
    }

    /**
     * Pairs with init: unregisters the page callback so the pager no longer calls pageSelected.
     */
    public void release() {
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
    }

    /**
     * Out-of-range indexes count as not activated, including -1 for an empty list.
     */
    private boolean isActivatedCard(int index) {
        if ((mHost != null) && (index >= 0) && (index < mCardIds.size())) {
            log("isActivatedCard index: " + index);
            DataController dataController = DataController.getInstance(mHost);
            int id = mCardIds.get(index);
            log("isActivatedCard id: " + id);
            return dataController.isCardActivated(id);
        } else {
            return false;
        }
    }

    private void onPageChanged(int index) {
        if (mEventHandler != null) {
            // A negative index means the pager's current page is used.
            if (index < 0) {
                index = mViewPager.getCurrentItem();
            }
            int total = mCardIds.size();
            // Example: with ids [7, 8, 9] and card 9 not activated, total is 3 and tailEmpty is
            // true.
            boolean tailEmpty = !isActivatedCard(total - 1);
            mEventHandler.onPageChanged(index, total, tailEmpty);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateAutoLocPage() {
        DataController dataController = DataController.getInstance(mHost);
        Card autoLocCard = null;

        if (mCardIds.size() > 0) {
            autoLocCard = dataController.getCard(mCardIds.get(0));
        }

        PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();

        if (Configs.isAutoLocatingOn()) {
            if ((autoLocCard == null) || ((autoLocCard.autoLoc != Card.AUTO_LOC_TO) && (autoLocCard.autoLoc != Card.AUTO_LOC_BASE))) {
                Card card = new Card();
                card.autoLoc = Card.AUTO_LOC_TO;
                dataController.addCard(card);
                mCardIds.add(0, card.id);
                if (adapter != null) {
                    adapter.notifyItemInserted(0);
                }
            }
        } else {
            if (autoLocCard != null) {
                if ((autoLocCard.autoLoc == Card.AUTO_LOC_TO) || (autoLocCard.autoLoc == Card.AUTO_LOC_BASE)) {
                    int cardId = mCardIds.remove(0);
                    dataController.removeCard(cardId);
                    if (adapter != null) {
                        adapter.notifyItemRemoved(0);
                    }
                    mViewPager.setCurrentItem(0);
                    pageSelected(0);
                }
            }
        }

        onPageChanged(-1);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void removeCurPage() {
        if (mCardIds.size() > 0) {
            DataController dataController = DataController.getInstance(mHost);
            int index = mViewPager.getCurrentItem();
            log("removeCurPage index:" + index);
            log("removeCurPage size:" + mCardIds.size());
            PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();
            if (adapter != null) {
                adapter.notifyItemRemoved(index);
            }
            log("removeCurPage cardId before: " + mCardIds.get(index));
            int cardId = mCardIds.remove(index);
            log("removeCurPage cardId after: " + (index < mCardIds.size() ? mCardIds.get(index) : null));
            mPageFragments.remove(cardId);
            log("removeCurPage cardId:" + cardId);
            dataController.removeCard(cardId);

            log("removeCurPage index:" + index);
            int i;
            // Steps back until the index is inside the list. Removing index 3 from four cards
            // leaves three, so i goes from 3 to 2. Removing from the middle keeps the same index,
            // which now holds the next card.
            for (i = index; i >= mCardIds.size(); i--);
            if (i < 0) i = 0;
            log("removeCurPage after index:" + i);
            if (index != i) {
                mViewPager.setCurrentItem(i);
            }

            // The page now at i is redrawn and takes over the calculator through loadFormula.
            CardFragment cardFragement = getCardFragement(i);
            if (cardFragement != null) {
                cardFragement.update();
                cardFragement.loadFormula();
            }

            log("removeCurPage after cardId:" + mCardIds.get(i));

            checkTailCard();
            onPageChanged(i);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void checkTailCard() {
        // With auto-locating on, the limit is one higher, so the auto-located first card does not
        // count against Card.CARD_MAX.
        int max = Configs.isAutoLocatingOn() ? Card.CARD_MAX + 1 : Card.CARD_MAX;

        log("checkTailCard max: " + max);

        //==> auto append card
        if (mCardIds.size() <= 0 ||
                (mCardIds.size() < max && isActivatedCard(mCardIds.size() - 1))) {
            // A blank card is appended when there are no cards, or when the last card is activated
            // and the limit has not been reached.
            Card tailCard = new Card();
            log("new tailCard " + tailCard.isActivated());
            DataController dataController = DataController.getInstance(mHost);
            dataController.addCard(tailCard);
            mCardIds.add(tailCard.id);
            PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();
            if (adapter != null) {
                adapter.notifyItemInserted(mCardIds.size() - 1);
            }
        }
    }

    /**
     * The fragment may not exist yet, or may not have read its arguments. The posted task retries
     * every 100 ms until the fragment's card id is above 0, and it stops without retrying if no
     * fragment is mapped to the index.
     */
    private void pageSelected(int index) {
        if ((index >= 0) && (index < mCardIds.size())) {
            post(new Runnable() {
                @Override
                public void run() {
                    CardFragment cardFragement = getCardFragement(index);
                    if (cardFragement != null) {
                        int cardId = cardFragement.getCardId();
                        if (cardId <= 0) {
                            postDelayed(this, 100);
                            return;
                        }
                        cardFragement.checkAutoLoc();
                        cardFragement.loadFormula();
                    }
                }
            });
            onPageChanged(index);
        }
    }

    /**
     * Only the current page recalculates here; other pages redraw through update when they resume.
     */
    public void onBaseInfoUpdated() {
        CardFragment cardFragement = getCardFragement(mViewPager.getCurrentItem());
        if (cardFragement != null) {
            cardFragement.onBaseInfoUpdated();
        }
    }

    /**
     * An index maps to a card id through mCardIds, and the card id maps to the fragment created
     * for that card.
     */
    private CardFragment getCardFragement(int index) {
        if ((index >= 0) && (index < mCardIds.size())) {
            return mPageFragments.get(mCardIds.get(index));
        }
        return null;
    }

    /**
     * Uses card ids as item ids. FragmentStateAdapter relies on getItemId and containsItem
     * agreeing, so fragments stay tied to their cards when pages are inserted at 0 or removed.
     */
    private class PagerAdapter extends FragmentStateAdapter {
        public PagerAdapter(@NonNull SActivityBase fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            CardFragment fragment = createCardFragment(position);
            // Kept by card id: a page's fragment may be created again, and pages before it may
            // not have been created yet.
            mPageFragments.put((int) getItemId(position), fragment);
            return fragment;
        }

        @Override
        public int getItemCount() {
            if (mCardIds == null) {
                return 0;
            } else {
                return mCardIds.size();
            }
        }

        @Override
        public long getItemId(int position) {
            if (mCardIds == null) {
                return 0;
            } else {
                return mCardIds.get(position);
            }
        }

        @Override
        public boolean containsItem(long itemId) {
            return (mCardIds != null) && mCardIds.contains((int) itemId);
        }
    }

    /**
     * A position outside the list gives id 0. Each fragment's handler sends a close to
     * removeCurPage, which removes the pager's current page, and sends an activation to
     * checkTailCard followed by a change report.
     */
    private CardFragment createCardFragment(int position) {
        int id;
        if ((position >= 0) && position < mCardIds.size()) {
            id = mCardIds.get(position);
        } else {
            id = 0;
        }
        CardFragment fragment = CardFragment.newInstance(id);
        fragment.setEventHandler(new CardFragment.EventHandler() {
            @Override
            public void onPageRemoved(Card card) {
                removeCurPage();
            }

            @Override
            public void onNewPageActivated() {
                checkTailCard();
                onPageChanged(-1);
            }
        });
        return fragment;
    }

    /**
     * The message string is still built on every call, even though DEBUG is false.
     */
    private static void log(String text) {
        if (DEBUG)
            Log.d(TAG, text + "");
    }
}
