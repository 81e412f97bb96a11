/*
 * Shows one currency-conversion card inside a pager page and edits it through DataController. The
 * arguments carry the card id. onViewCreated reads it and wires the buttons, and update re-reads
 * the card and redraws the rate, codes, amounts and formula after every edit and on each resume.
 * For a card marked for auto-location, it starts SLocation, turns the fix into a currency code
 * through Api and stores that code on the card. Currency picks, location results and calculator
 * results all follow one order: change the card, recalculate its rate, save it with editCard, then
 * call update.
 */
package com.velsadex.exchangerates;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.android.SLocation;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.widget.SOnEffectPlaying;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STipTextView;

public class CardFragment extends Fragment {
    private static final boolean DEBUG = false;
    private static final String TAG = "CardFragment";

    /**
     * Callbacks to the page's owner. onNewPageActivated fires when a currency pick turns an
     * inactive card into an activated one, and onPageRemoved fires when the close prompt returns
     * result 1.
     */
    public interface EventHandler {
        void onNewPageActivated();
        void onPageRemoved(Card card);
    }

    private static final String ARG_ID = "arg_id";
    /**
     * Stays 0 until onViewCreated reads the arguments, so a zero here means the view has not been
     * set up yet.
     */
    private int mCardId;
    /**
     * Replaced by a fresh DataController lookup on each update, so edits saved by other code show
     * up here too.
     */
    private Card mCard;
    private Api mApi;
    private SLocation mLoc;
    /**
     * Created lazily by showLocNote and set back to null by mRunnable, so a new handler is made
     * for the next note after each hide.
     */
    private SHandler mHandler;
    private STipTextView mTtvSaveTip;
    private EventHandler mEventHandler;
    /**
     * Posted by showLocNote to hide both location notes 3000 ms later.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            hideLocNote();
            mHandler = null;
        }
    };

    /**
     * The card id goes into the arguments bundle rather than a field, because Fragment arguments
     * are restored when the framework recreates the fragment and plain fields are not.
     */
    public static CardFragment newInstance(int id) {
        CardFragment fragment = new CardFragment();
        fragment.setArguments(newArguments(id));
        return fragment;
    }

    private static Bundle newArguments(int id) {
        log("newArguments");
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_ID, id);
        return bundle;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View view = getView();
        if (view != null)
            return view.findViewById(id);
        return null;
    }

    public CardFragment() {
        // Passing the layout id lets Fragment's default onCreateView inflate fragment_card_view.
        super(R.layout.fragment_card_view);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        log("onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Without arguments mCardId stays 0, and init then looks up card 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCardId = bundle.getInt(ARG_ID);
        }

        // Runs after the id is read, since init loads the card by mCardId.
        init();
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Redraws each time the page comes to the front, so changes made while it was hidden
        // appear.
        update();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
    }

    public int getCardId() {
        return mCardId;
    }

    private void init() {
        // Every step below needs the hosting MainActivity; if the fragment is detached, no card is
        // loaded and no listener is set.
        MainActivity ma = (MainActivity) getActivity();
        if (ma == null) return;

        DataController dc = DataController.getInstance(ma);
        mCard = dc.getCard(mCardId);

        mApi = ma.getApi();
        mLoc = ma.getLoc();

        // This button has two roles. On an auto-located card it restarts locating, and on an
        // activated ordinary card it asks whether to close the card. On an inactive card it does
        // nothing.
        findViewById(R.id.card_stb_loc_close).setOnClickListener(v -> {
            if (mCard != null) {
                if (mCard.autoLoc != Card.AUTO_LOC_NONE) {
                    startLocate();
                } else if (mCard.isActivated()) {
                    checkDel();
                }
            }
        });

        // Saves the card as a record, then hides the button while the tip plays. The button
        // becomes visible again when the tip's effect finishes, so the same save can't be repeated
        // during the tip.
        findViewById(R.id.card_sib_save).setOnClickListener(v -> {
            if (mCard != null) {
                DataController.getInstance(ma).addRecord(mCard);
            }
            v.setVisibility(View.GONE);
            mTtvSaveTip.show(1, 1500);
            mTtvSaveTip.setOnEffectFinished(new SOnEffectPlaying() {
                @Override
                public void finished() {
                    v.setVisibility(View.VISIBLE);
                }
            });
        });

        // Assigned after the save listener is set but before any click can reach it, so the
        // listener sees this view.
        mTtvSaveTip = findViewById(R.id.card_ttv_tip);
        mTtvSaveTip.hide();

        // Swapping the currencies changes the rate, so the rate is recalculated and saved before
        // the calculator is reloaded with the card's formula and the page is redrawn.
        findViewById(R.id.card_sib_switch).setOnClickListener(v -> {
            if (mCard == null) return;
            DataController dc1 = DataController.getInstance(ma);
            mCard.switchCurrency();
            mCard.calcRate(dc1);
            dc1.editCard(mCard);
            loadFormula();
            update();
        });

        // Both the formula area and the equals button replace the formula with its current value.
        findViewById(R.id.card_lay_formula).setOnClickListener(v -> calcFormulaResult());
        findViewById(R.id.card_sib_equal).setOnClickListener(v -> calcFormulaResult());

        // Starts locating for an auto-located card as soon as the view exists, before the page is
        // selected.
        checkAutoLoc();
    }

    /**
     * Package-private so that CardViewer can redraw a page after removing its neighbour.
     */
    void update() {
        View cardView = getView();
        if (cardView == null) return;

        DataController dc = DataController.getInstance(cardView.getContext());
        if (dc == null) return;

        log("update: (" + mCardId + ")");

        // Re-reads the card by id, so this method draws the stored state rather than a stale copy.
        mCard = dc.getCard(mCardId);
        if (mCard == null) return;

        log("update: (" + mCardId + ") " + mCard.base_code + "," +  mCard.to_code);

        TextView tvLoc_Close = findViewById(R.id.card_stb_loc_close);
        TextView tvRate = findViewById(R.id.card_tv_rate_info);

        // Three display states are possible. An auto-located card shows location info, plus the
        // rate once a fix is in. An activated card shows the close text and the rate. Any other
        // card shows a blank label and the selection hint.
        if (mCard.autoLoc != Card.AUTO_LOC_NONE) {
            String info = "";
            if (mLoc != null) {
                info = mLoc.getLocInfo("{C} {T}");
            }
            tvLoc_Close.setText(info);

            String rate = "";
            // state 2: location finished
            if ((mLoc != null) && (mLoc.getState() == SLocation.STATE_LOC_UPDATED)) {
                rate = Card.getRateString(mCard.rate, mCard.base_code, mCard.to_code);
            }
            tvRate.setText(rate);
            showLocNote();
        } else if (mCard.isActivated()) {
            String info = cardView.getContext().getString(R.string.close_card);
            tvLoc_Close.setText(info);

            String rate = Card.getRateString(mCard.rate, mCard.base_code, mCard.to_code);
            tvRate.setText(rate);
            hideLocNote();
        } else {
            String info = " ";
            tvLoc_Close.setText(info);

            String tip = cardView.getContext().getString(R.string.select_hint);
            tvRate.setText(tip);
            hideLocNote();
        }

        // Only activated cards can be saved; showing the button here also hides any tip left from
        // an earlier save.
        View svBtn = findViewById(R.id.card_sib_save);
        if (mCard.isActivated()) {
            mTtvSaveTip.hide();
            svBtn.setVisibility(View.VISIBLE);
        } else {
            svBtn.setVisibility(View.GONE);
        }

        Currency activeBaseCurrency = dc.getCurrency(mCard.base_code);
        Currency activeToCurrency = dc.getCurrency(mCard.to_code);

        ImageView ivTo = findViewById(R.id.card_iv_to);
        if (ivTo != null) {
            Currency.showImage(ivTo, activeToCurrency);
            // Listeners are set again on every update, replacing the earlier ones. On the side
            // that location fills, a tap only shows the location note instead of opening the
            // picker.
            ivTo.setOnClickListener(v -> {
                if (mCard == null) return;
                if (mCard.autoLoc == Card.AUTO_LOC_TO) {
                    showLocNote();
                } else {
                    SetCurrencyActivity.startActivityForResult((MainActivity) getActivity(), mCard.to_code, (resultCode, data) -> {
                        if ((resultCode == SActivityBase.RESULT_CODE_OK) && (data != null)) {
                            String code = data.getStringExtra("EXTRA_CURRENCY_RESULT");

                            // Activation is read before the code changes, so the owner is told
                            // only when this pick is the one that activates the card, for example
                            // a blank card gaining its second currency.
                            boolean activated = mCard.isActivated();
                            mCard.to_code = code;
                            log("onCurrencySelResult in " + activated);
                            mCard.calcRate(dc);
                            dc.editCard(mCard);
                            update();

                            if (!activated && mCard.isActivated()) {
                                if (mEventHandler != null)
                                    mEventHandler.onNewPageActivated();
                            }
                        }
                    });
                }
            });
        }

        ImageView ivBase = findViewById(R.id.card_iv_base);
        if (ivBase != null) {
            Currency.showImage(ivBase, activeBaseCurrency);
            ivBase.setOnClickListener(v -> {
                if (mCard == null) return;
                if (mCard.autoLoc == Card.AUTO_LOC_BASE) {
                    showLocNote();
                } else {
                    SetCurrencyActivity.startActivityForResult((MainActivity) getActivity(), mCard.base_code, (resultCode, data) -> {
                        if ((resultCode == SActivityBase.RESULT_CODE_OK) && (data != null)) {
                            String code = data.getStringExtra("EXTRA_CURRENCY_RESULT");

                            // Same flow as the target side, applied to the base currency code.
                            boolean activated = mCard.isActivated();
                            mCard.base_code = code;
                            log("onCurrencySelResult in " + activated);
                            mCard.calcRate(dc);
                            dc.editCard(mCard);
                            update();

                            if (!activated && mCard.isActivated()) {
                                if (mEventHandler != null)
                                    mEventHandler.onNewPageActivated();
                            }
                        }
                    });
                }
            });
        }

        TextView tvCodeBase = findViewById(R.id.card_tv_base_code);
        if (tvCodeBase != null) {
            tvCodeBase.setText((activeBaseCurrency != null)? activeBaseCurrency.code : "");
        }

        TextView tvCodeTo = findViewById(R.id.card_tv_to_code);
        if (tvCodeTo != null) {
            tvCodeTo.setText((activeToCurrency != null)? activeToCurrency.code : "");
        }

        TextView tvAmountBase = findViewById(R.id.card_tv_base_amount);
        if (tvAmountBase != null) {
            tvAmountBase.setText(mCard.getResultString());
        }

        TextView tvAmountTo = findViewById(R.id.card_tv_to_amount);
        if (tvAmountTo != null) {
            tvAmountTo.setText(mCard.getAmountString());
        }

        // Drawn last, after mCard has been refreshed above.
        updateFormula();
    }

    /**
     * For an auto-located card one note is shown: the _r note for AUTO_LOC_BASE and the _l note
     * for AUTO_LOC_TO. Both notes are hidden otherwise, and each call schedules a hide 3000 ms
     * later.
     */
    private void showLocNote() {
        View view = getView();
        if ((mCard == null) || (view == null)) return;

        View locNoteBase = findViewById(R.id.card_lay_loc_note_l);
        View locNoteTo =  findViewById(R.id.card_lay_loc_note_r);

        if (mCard.autoLoc == Card.AUTO_LOC_BASE) {
            locNoteBase.setVisibility(View.INVISIBLE);
            locNoteTo.setVisibility(View.VISIBLE);
        } else if (mCard.autoLoc == Card.AUTO_LOC_TO) {
            locNoteBase.setVisibility(View.VISIBLE);
            locNoteTo.setVisibility(View.INVISIBLE);
        } else {
            locNoteBase.setVisibility(View.INVISIBLE);
            locNoteTo.setVisibility(View.INVISIBLE);
        }

        if (mHandler == null) {
            mHandler = new SHandler();
        }
        mHandler.postDelayed(mRunnable, 3000);
    }

    private void hideLocNote() {
        if (getView() == null) return;
        View locNoteBase = findViewById(R.id.card_lay_loc_note_l);
        View locNoteTo =  findViewById(R.id.card_lay_loc_note_r);
        locNoteBase.setVisibility(View.INVISIBLE);
        locNoteTo.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads this card's formula into the calculator from Calculator.getInstance. It registers a
     * handler that writes each new formula and result back to the card, saves it and redraws the
     * page. CardViewer calls this on page selection, so calculator input goes to the visible card.
     */
    void loadFormula() {
        log("loadFormula " + mCardId);
        MainActivity ma = (MainActivity) getActivity();
        if (ma == null) return;

        log("loadFormula mCard == null? " + (mCard == null));
        // Loads the card here if init has not done so yet.
        if (mCard == null)
            mCard = DataController.getInstance(ma).getCard(mCardId);
        if (mCard == null) return;
        log("loadFormula in " + mCard.formula);
        Calculator c = Calculator.getInstance(ma);
        c.init(mCard.formula);
        c.setEventHandler((formula, result) -> {
            log("loadFormula onResultChanged " + formula + ", " + result);
            if (mCard != null) {
                DataController dc = DataController.getInstance(ma);
                mCard.formula = formula;
                mCard.amount = result;
                dc.editCard(mCard);
                update();
            }
        });
    }

    /**
     * Expects mCard to be non-null; update checks this before calling.
     */
    private void updateFormula() {
        TextView tvFormula = findViewById(R.id.card_tv_formula);
        if (tvFormula != null) {
            tvFormula.setText(Calculator.formatFormula(mCard.formula));
        }

        View btnEqual = findViewById(R.id.card_sib_equal);
        // Hides the equals button when Calculator.isResult reports that the formula is already a
        // result, since there is nothing left to evaluate.
        if (Calculator.isResult(mCard.formula)) {
            btnEqual.setVisibility(View.GONE);
        } else {
            btnEqual.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the formula with the card's amount string, so an expression collapses to its value.
     * That value is then loaded into the calculator and the card is saved.
     */
    private void calcFormulaResult() {
        MainActivity ma = (MainActivity) getActivity();
        if ((mCard != null) && (ma != null)) {
            mCard.formula = mCard.getAmountString();
            DataController dc = DataController.getInstance(ma);
            Calculator c = Calculator.getInstance(ma);
            c.init(mCard.formula);
            dc.editCard(mCard);
            updateFormula();
        }
    }

    /**
     * Called by init and by CardViewer on page selection. It loads the card if needed and starts
     * locating only for auto-located cards.
     */
    void checkAutoLoc() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma == null) return;

        if (mCard == null)
            mCard = DataController.getInstance(ma).getCard(mCardId);
        if (mCard != null) {
            if (mCard.autoLoc != Card.AUTO_LOC_NONE) {
                startLocate();
            }
        }
    }

    private void startLocate() {
        // state 1: locating in progress, state 2: location finished
        if ((mLoc != null) && (mLoc.getState() != SLocation.STATE_LOCATING)) {
            // Skipped while locating is in progress, so repeated taps or page selections don't
            // restart it. Each state change refreshes the location text, and only an updated fix
            // triggers the currency-code lookup.
            mLoc.start((state, errCode) -> {
                log("state " + state);
                updateLoc();
                if (state == SLocation.STATE_LOC_UPDATED) {
                    queryCurrencyCode();
                }
            }, 0, false);
        }
    }

    private void queryCurrencyCode() {
        if ((mApi != null) && (mLoc != null)) {
            // Country and city from the fix go to Api. The reply is applied only if the card is
            // still auto-located, because the card can change while the query runs.
            mApi.queryCurrencyCode(mLoc.getCountryName(), mLoc.getCityName(), code -> {
                if ((mCard != null) && (mCard.autoLoc != Card.AUTO_LOC_NONE)) {
                    MainActivity ma = (MainActivity) getActivity();
                    DataController dc = DataController.getInstance(ma);
                    // The returned code goes onto the card; then the rate is recalculated, the
                    // card is saved and the page is redrawn.
                    mCard.setAutoLocCurrency(code);
                    mCard.calcRate(dc);
                    dc.editCard(mCard);
                    update();
                }
            });
        }
    }

    /**
     * Refreshes only the location text while locating; the rate is redrawn by update once the
     * currency code arrives.
     */
    private void updateLoc() {
        if ((mCard != null) && (mLoc != null)) {
            View cardView = getView();
            if ((mCard.autoLoc != Card.AUTO_LOC_NONE) && (cardView != null)) {
                TextView tvLoc_Close = findViewById(R.id.card_stb_loc_close);
                tvLoc_Close.setText(mLoc.getLocInfo("{C} {T}"));
            }
        }
    }

    private void checkDel() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma == null) return;

        // Asks for confirmation first. Only a closed result of 1 hands the card to onPageRemoved,
        // and CardViewer then removes its current page.
        SPromptWindow window = new SPromptWindow(ma);
        window.setupButtons(getString(R.string.slib_ok),
                1,
                getString(R.string.slib_cancel),
                1);
        window.setOnWindowClosed(result -> {
            if (result == 1) {
                if (mEventHandler != null)
                    mEventHandler.onPageRemoved(mCard);
            }
        });
        window.open(0, getString(R.string.close_question), null);
    }

    /**
     * Called when rate data is refreshed; recalculates the card's rate and redraws without calling
     * editCard.
     */
    public void onBaseInfoUpdated() {
        if (mCard != null) {
            DataController dc = DataController.getInstance(getActivity());
            mCard.calcRate(dc);
            update();
        }
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * The message string is still built on every call, even though DEBUG is false.
     */
    private static void log(String text) {
        if (DEBUG)
            Log.d(TAG, text + "");
    }
}
