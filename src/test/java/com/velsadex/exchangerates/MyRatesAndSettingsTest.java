/*
 * Tests My Rates and Settings as reached from the home screen: startApp launches the main
 * activity, and open clicks a home button, checks that the recorded intent names the expected
 * class, then builds that activity from the intent. Every controller goes into mControllers in
 * start order, and closeApp destroys them newest first, so screens opened from the home screen end
 * before it. Rows of My Rates are found by laying out the list and matching each child's first
 * text line.
 */
package com.velsadex.exchangerates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velsadex.slib.widget.SNumberPicker;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** My Rates (saved conversions, delete after a prompt) and the Settings default-amount picker, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MyRatesAndSettingsTest {
    @ClassRule
    public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();
    /**
     * Kept in start order so closeApp can walk it backwards.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    private MainActivity mMain;

    @After
    public void closeApp() {
        // Walks backwards so the screens opened last are destroyed before the home screen.
        for (int i = mControllers.size() - 1; i >= 0; i--) mControllers.get(i).pause().stop().destroy();
    }

    private void startApp() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startApp();
        mControllers.add(main);
        mMain = main.get();
        assertTrue(AppTestSupport.idleUntil(() -> text(mMain.findViewById(R.id.tv_main_update)).length() > 0));
    }

    /** Taps a home-screen button and starts the screen it asks for. */
    private <T extends Activity> T open(int buttonId, Class<T> cls) {
        mMain.findViewById(buttonId).performClick();
        // Robolectric only records the started intent; nothing opens until the activity is built
        // from it.
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static SListView laidOut(Activity activity) {
        SListView list = activity.findViewById(R.id.slv_mrt_list);
        AppTestSupport.layOut(list);
        return list;
    }

    /** The row of My Rates whose first line reads toInfo, or null. */
    private static View row(Activity activity, String toInfo) {
        SListView list = laidOut(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.item_tv_to_info);
            // Children without that text view are skipped, so they never match.
            if (tv != null && toInfo.equals(text(tv))) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void myRatesListsRecordAndDeletesItOnlyAfterOk() throws Exception {
        startApp();
        DataController dc = DataController.getInstance(mMain);
        Card card = new Card();
        card.base_code = "CNY";
        card.to_code = "USD";
        // A record of 1500 at rate 0.25: the row shows 1500 as "1.5K USD", the base 1500 / 0.25 =
        // 6000 as "6K CNY", and the rate with four decimals.
        card.amount = 1500;
        card.rate = 0.25;
        dc.addRecord(card);
        int records = dc.getRecords().size();

        MyRatesActivity rates = open(R.id.sib_main_my_rates, MyRatesActivity.class);
        View row = row(rates, "1.5K USD");
        assertNotNull(row);
        assertEquals("6K CNY", text(row.findViewById(R.id.item_tv_base_info)));
        assertEquals("0.2500", text(row.findViewById(R.id.item_tv_rate)));

        // A long click brings up the delete prompt instead of deleting at once.
        row.performLongClick();
        assertEquals(rates.getString(R.string.del_my_rate_question), text(rates.findViewById(R.id.slib_pw_tv_title)));
        rates.findViewById(R.id.slib_pw_stb_btn2).performClick();
        // The second button closes the prompt without deleting; the missing title view shows it is
        // gone.
        assertNull(rates.findViewById(R.id.slib_pw_tv_title));
        assertEquals(records, dc.getRecords().size());
        assertNotNull(row(rates, "1.5K USD"));

        // The row is looked up anew rather than reusing the earlier view.
        row(rates, "1.5K USD").performLongClick();
        rates.findViewById(R.id.slib_pw_stb_btn1).performClick();
        assertEquals(records - 1, dc.getRecords().size());
        assertNull(row(rates, "1.5K USD"));
    }

    @Test
    public void myRatesWithoutRecordsShowsEmptyRow() throws Exception {
        startApp();
        DataController dc = DataController.getInstance(mMain);
        for (SListViewItem item : dc.getRecords()) dc.removeRecord(((RecordItem) item).record);

        MyRatesActivity rates = open(R.id.sib_main_my_rates, MyRatesActivity.class);
        SListView list = laidOut(rates);
        // With no records the list holds exactly one child, the empty-phrase row.
        assertEquals(1, list.getChildCount());
        assertEquals(rates.getString(com.velsadex.slib.R.string.slib_list_empty_phrase),
                text(list.getChildAt(0).findViewById(com.velsadex.slib.R.id.slib_tv_list_empty)));
    }

    @Test
    public void defaultAmountPickerSavesNewAmount() throws Exception {
        startApp();
        SettingsActivity settings = open(R.id.sib_main_settings, SettingsActivity.class);
        int before = Configs.getDefaultAmount();
        // The label shows the current amount as a plain integer.
        assertEquals("" + before, text(settings.findViewById(R.id.tv_set_def_amount)));

        settings.findViewById(R.id.lay_set_def_amount).performClick();
        AppTestSupport.idleUntil(() -> settings.getSupportFragmentManager().findFragmentByTag("SNumberPickerDlg") != null);
        Dialog dialog = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("SNumberPickerDlg")).getDialog();
        assertTrue(dialog.isShowing());
        SNumberPicker picker = dialog.findViewById(com.velsadex.slib.R.id.slib_dlg_np_snp_picker1);
        // The picker opens at the index of the current amount.
        assertEquals(Configs.getDefaultAmountIndex(before), picker.getValue());

        // Moves down unless already at the last index, otherwise up, so the expected amount is
        // always an index in range; e.g. value 3 with max 5 moves to 4.
        boolean down = picker.getValue() < picker.getMaxValue();
        int expected = Configs.getDefaultAmountAt(picker.getValue() + (down ? 1 : -1));
        int key = down ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
        // A down and an up event together make one key press.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // the wheel rolls to the next value as its window is drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Drawing the window lets the wheel roll, and the loop stops once the stored amount
        // differs from before, which happens before OK is pressed.
        AppTestSupport.idleUntil(() -> {
            dialog.getWindow().getDecorView().draw(canvas);
            return Configs.getDefaultAmount() != before;
        });
        dialog.findViewById(com.velsadex.slib.R.id.slib_dlg_np_stb_ok).performClick();
        AppTestSupport.idleUntil(() -> !dialog.isShowing());

        assertFalse(dialog.isShowing());
        // Neighbouring amounts must differ, or the checks below could pass without a change.
        assertNotEquals(before, expected);
        assertEquals(expected, Configs.getDefaultAmount());
        assertEquals("" + expected, text(settings.findViewById(R.id.tv_set_def_amount)));

        // turned while the picker is open: its amounts and handler are gone, so it closes
        settings.findViewById(R.id.lay_set_def_amount).performClick();
        AppTestSupport.idleUntil(() -> settings.getSupportFragmentManager().findFragmentByTag("SNumberPickerDlg") != null);
        ActivityController<?> controller = mControllers.get(mControllers.size() - 1);
        controller.recreate();
        // Runs the main looper so the dialog's dismissal takes effect before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the new activity's fragment manager, since recreate replaced the old one.
        assertNull(((SettingsActivity) controller.get()).getSupportFragmentManager().findFragmentByTag("SNumberPickerDlg"));
    }
}
