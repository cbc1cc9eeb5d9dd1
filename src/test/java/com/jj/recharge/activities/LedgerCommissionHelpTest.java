/*
 * Covers the ledger, commission and help screens, each opened from MainActivity's menu through
 * HistoryReportTest's helpers (5 for ledger, 6 for commission, 9 for help). The ledger checks
 * expect orders placed with pay() to appear as today's entries after an "Opening Balance" row.
 * Expected dates are computed in whole UTC days from the current clock. The help test drives the
 * call and email buttons and reads the intents they start.
 */
package com.jj.recharge.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.jj.recharge.AppTest;
import com.jj.recharge.utils.AppUtils;
import com.jj.recharge.utils.Prefs;
import com.recharge.jj.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static com.jj.recharge.activities.HistoryReportTest.open;
import static com.jj.recharge.activities.HistoryReportTest.pay;
import static com.jj.recharge.activities.HistoryReportTest.rows;
import static com.jj.recharge.activities.HistoryReportTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h2000dp")
public class LedgerCommissionHelpTest extends AppTest {
    /**
     * Milliseconds in one day, used both for date offsets and for flooring an instant to a UTC
     * midnight.
     */
    static final long DAY = 86400000L;

    @Before
    public void setUp() {
        signIn();
    }

    /** Types a range of days from today into the Material picker's text input and confirms it. */
    static void range(LedgerActivity l, int from, int to) {
        // Expects the Material date picker to be the activity's first fragment; switching its
        // header to text input lets the dates be typed instead of tapped.
        click(l.findViewById(R.id.tvDate));
        View v = ((DialogFragment) l.getSupportFragmentManager().getFragments().get(0)).getDialog().getWindow().getDecorView();
        click(v.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle));
        // Dates are written as MM/dd/yyyy in UTC to match what the picker's text inputs take, so
        // each lands on the intended day.
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // from and to are day offsets from now; for example, -10 and -3 cover ten to three days
        // ago.
        long now = System.currentTimeMillis();
        ((TextInputLayout) v.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start))
                .getEditText().setText(f.format(new Date(now + from * DAY)));
        ((TextInputLayout) v.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end))
                .getEditText().setText(f.format(new Date(now + to * DAY)));
        click(v.findViewById(com.google.android.material.R.id.confirm_button));
    }

    static String day(int days) {
        // Dividing by DAY and then multiplying floors the instant to midnight UTC of that day
        // before formatting it as "dd MMM yyyy"; for example, days = -3 gives the start of the UTC
        // day three days back.
        return AppUtils.formatDate((System.currentTimeMillis() + days * DAY) / DAY * DAY, "dd MMM yyyy");
    }

    /**
     * Works only when the view's background is a plain ColorDrawable; any other background fails
     * the cast.
     */
    static int background(LedgerActivity l, int id) {
        return ((ColorDrawable) l.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void ledgerShowsTodaysEntriesAndTabsFilterAndRestyle() {
        // Expected ledger lines for the two orders in the order they were placed, built from the
        // ids pay() returns.
        String mine = "Recharge 9811111111 (Airtel), Order ID " + pay("9811111111", "50", "AT")
                + ";Bill payment 9822222222 (Airtel Postpaid), Order ID " + pay("9822222222", "250", "ATP") + ";";
        LedgerActivity l = open(5, LedgerActivity.class);
        String all = rows(l, R.id.rvList);
        // The full list starts with the opening balance and ends with today's two entries.
        assertTrue(all.startsWith("Opening Balance;") && all.endsWith(mine));
        // The last row's description ends with the running balance, matched to the backend's
        // current retailer balance at two decimals.
        assertTrue(text(HistoryReportTest.row(l, R.id.rvList, all.split(";").length - 1), R.id.tvDesc)
                .endsWith(String.format("Balance ₹ %.2f", standIn.balance("retailer"))));
        // The debit tab drops the opening balance and keeps both charges; the selected tab's
        // background takes the theme colour and the all tab's background changes.
        click(l.findViewById(R.id.tvDebit));
        assertTrue(!rows(l, R.id.rvList).contains("Opening") && rows(l, R.id.rvList).endsWith(mine));
        assertEquals(AppUtils.getThemeColor(), background(l, R.id.tvDebit));
        assertEquals(0xFFFFFFFF, background(l, R.id.tvAll));
        // The credit tab keeps only the opening balance; the selected tab's text takes the theme
        // text colour and the debit tab's text colour changes back.
        click(l.findViewById(R.id.tvCredit));
        assertEquals("Opening Balance;", rows(l, R.id.rvList));
        assertEquals(AppUtils.getThemeTextColor(), ((TextView) l.findViewById(R.id.tvCredit)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) l.findViewById(R.id.tvDebit)).getCurrentTextColor());
    }

    @Test
    public void ledgerPastRangeReloadsEmptyAndFutureRangeIsRefused() {
        pay("9833333333", "30", "VI");
        LedgerActivity l = open(5, LedgerActivity.class);
        // A range entirely in the past reloads the ledger with no rows, because today's order
        // falls outside it, and the header shows both days.
        range(l, -10, -3);
        assertEquals(day(-10) + " - " + day(-3), text(l, R.id.tvDateRange));
        assertEquals("", rows(l, R.id.rvList));
        assertEquals(View.VISIBLE, l.findViewById(R.id.ivNoData).getVisibility());
        // A range that reaches into the future is refused with an alert, and the header keeps the
        // previous range.
        range(l, -1, 1);
        assertEquals("You can not select a future date", ((TextView) latestDialog().findViewById(android.R.id.message)).getText());
        assertEquals(day(-10) + " - " + day(-3), text(l, R.id.tvDateRange));
    }

    @Test
    public void commissionSectionsFillByTypeAndFold() {
        // Sections start folded; each header tap toggles only its own list, so folding prepaid
        // later leaves DTH open.
        CommissionActivity c = open(6, CommissionActivity.class);
        assertEquals(View.GONE, c.findViewById(R.id.rvPrepaid).getVisibility());
        click(c.findViewById(R.id.llPrepaid));
        click(c.findViewById(R.id.llPostpaid));
        click(c.findViewById(R.id.llDTH));
        assertEquals("Airtel;Jio;Vi;BSNL;|Airtel Postpaid;Jio Postpaid;Vi Postpaid;|Tata Play;Dish TV;",
                rows(c, R.id.rvPrepaid) + "|" + rows(c, R.id.rvPostpaid) + "|" + rows(c, R.id.rvDTH));
        // Commission in the first DTH row is shown as a percentage with two decimals.
        assertEquals("3.00%", text(HistoryReportTest.row(c, R.id.rvDTH, 0), R.id.tvAmount));
        click(c.findViewById(R.id.llPrepaid));
        assertEquals(View.GONE, c.findViewById(R.id.rvPrepaid).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.rvDTH).getVisibility());
    }

    @Test
    public void helpDialsTheStoredMobileAndEmailsTheQuery() {
        // The support email comes from Prefs; the call button dials the stored mobile.
        Prefs.setEmail("support@jjrecharge.com");
        HelpActivity h = open(9, HelpActivity.class);
        click(h.findViewById(R.id.btnCall));
        Intent dial = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:9876543210", dial.getAction() + " " + dial.getData());
        // Without a query, the email button only sets an error and starts nothing.
        click(h.findViewById(R.id.btnEmail));
        assertEquals("Please enter your query", ((TextInputLayout) h.findViewById(R.id.tilQuery)).getError());
        assertNull(shadowOf(h).getNextStartedActivity());
        ((TextView) h.findViewById(R.id.etQuery)).setText("Recharge not received");
        click(h.findViewById(R.id.btnEmail));
        // The email goes through a chooser whose EXTRA_INTENT carries the send intent, with the
        // address, the subject and the typed query as its body.
        Intent send = shadowOf(h).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@jjrecharge.com Need Support Recharge not received",
                send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + send.getStringExtra(Intent.EXTRA_SUBJECT)
                        + " " + send.getStringExtra(Intent.EXTRA_TEXT));

        // With a five-digit stored mobile, the call button is disabled and takes a different tint.
        Prefs.setMobile("98765");
        h = open(9, HelpActivity.class);
        assertFalse(h.findViewById(R.id.btnCall).isEnabled());
        assertEquals(0xFFBDBDBD, h.findViewById(R.id.btnCall).getBackgroundTintList().getDefaultColor());
    }
}
