/*
 * Exercises the recharge history and bill-payment (BBPS) report screens against orders placed
 * directly through ApiClient's service, so each test seeds its own data before opening a screen
 * from MainActivity's menu by index. The indices used are 3 for history, 4 for BBPS and 0 for
 * prepaid. Helpers read rows by adapter position without their own layout pass and reach
 * bottom-sheet lists and detail dialogs through the latest dialog's root view.
 * LedgerCommissionHelpTest reuses open, row, rows, text and pay.
 */
package com.jj.recharge.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.jj.recharge.AppTest;
import com.jj.recharge.network.ApiClient;
import com.jj.recharge.utils.Prefs;
import com.recharge.jj.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 2000dp tall screen gives the lists room to lay out the rows the tests read, since row()
 * neither scrolls nor lays out by itself.
 */
@Config(qualifiers = "h2000dp")
public class HistoryReportTest extends AppTest {

    @Before
    public void setUp() {
        signIn();
    }

    /** A recharge at the stand-in through the app's own service; returns the order id. */
    static String pay(String number, String amount, String opCode) {
        // Calls recharge synchronously through blockingFirst with the signed-in user, token and
        // device id; the empty strings fill parameters these tests leave blank.
        String msg = ApiClient.INSTANCE.getService().recharge(number, amount, "", opCode, "", Prefs.getUserId(),
                Prefs.getToken(), Prefs.getDeviceId()).blockingFirst().getMsg();
        // The order id is taken to be the message's last word: everything after the final space,
        // or the whole message if it has no space. An amount of 99999 is used in these tests for
        // an order that fails.
        return msg.substring(msg.lastIndexOf(' ') + 1);
    }

    /**
     * Besides starting the screen, this checks that the tapped menu entry targets type, so a
     * reordered menu fails here and not in a later step.
     */
    static <T extends Activity> T open(int entry, Class<T> type) {
        MainActivity main = start(MainActivity.class);
        click(row(main, R.id.rvList, entry));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /**
     * Looks the list up in an activity or a view tree, then takes the already bound holder at
     * adapter position i; a position that is not laid out gives a null holder and a
     * NullPointerException.
     */
    static View row(Object in, int list, int i) {
        RecyclerView rv = in instanceof Activity ? ((Activity) in).findViewById(list) : ((View) in).findViewById(list);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Appends "title;" for each adapter item in order, so an empty list gives "" and two items
     * give "a;b;".
     */
    static String rows(Activity a, int list) {
        RecyclerView rv = a.findViewById(list);
        String s = "";
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) s += text(row(a, list, i), R.id.tvTitle) + ";";
        return s;
    }

    static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Finds rvBottomSheet in the latest dialog and passes that dialog's root view, so row() can
     * look the list up again and tap item i.
     */
    static void pick(int i) {
        click(row(latestDialog().findViewById(R.id.rvBottomSheet).getRootView(), R.id.rvBottomSheet, i));
    }

    /**
     * Sets the search text, then taps the field's end icon to run the search.
     */
    static void search(Activity a, String text) {
        ((TextView) a.findViewById(R.id.etNumber)).setText(text);
        click(a.findViewById(R.id.tilNumber).findViewById(com.google.android.material.R.id.text_input_end_icon));
    }

    /**
     * Opens row i's detail dialog and returns its root view, reached through the status label
     * inside it.
     */
    static View sheet(Activity a, int list, int i) {
        click(row(a, list, i));
        return latestDialog().findViewById(R.id.tvStatus).getRootView();
    }

    static int color(Activity a, int res) {
        return ContextCompat.getColor(a, res);
    }

    @Test
    public void historyListsSearchesAndTakesOneComplaintPerOrder() {
        // Three orders are placed and the 99999 one fails. The history lists newest first, so both
        // orders for the second number come before the first; only the start is compared because
        // other rows may follow.
        pay("9811111111", "50", "AT");
        String id = pay("9822222222", "120.5", "JO");
        pay("9822222222", "99999", "JO");
        RechargeHistoryActivity h = open(3, RechargeHistoryActivity.class);
        assertTrue(rows(h, R.id.rvList).startsWith("9822222222 · Jio;9822222222 · Jio;9811111111 · Airtel;"));
        // Searching by an order id narrows the list to that one order.
        search(h, id);
        assertEquals("9822222222 · Jio;", rows(h, R.id.rvList));
        View d = sheet(h, R.id.rvList, 0);
        // Detail fields in order: id, number, operator, type, channel "App", refund date "N/A",
        // the 120.5 amount shown as "120.50", and the status.
        assertEquals(id + "9822222222JioPrepaidAppN/A120.50Success", text(d, R.id.tvOrderId) + text(d, R.id.tvNumber)
                + text(d, R.id.tvProvider) + text(d, R.id.tvType) + text(d, R.id.tvVia) + text(d, R.id.tvRefundOn)
                + text(d, R.id.tvAmount) + text(d, R.id.tvStatus));
        assertEquals(color(h, R.color.colorLightGreen), ((TextView) d.findViewById(R.id.tvStatus)).getCurrentTextColor());
        // A successful order takes one complaint: the first tap registers it, and the second
        // reports it as already registered and hides the button.
        click(d.findViewById(R.id.btnComplain));
        assertEquals("Complaint registered for order " + id, text(d, R.id.tvMsg));
        click(d.findViewById(R.id.btnComplain));
        assertEquals("Complaint already registered for order " + id, text(d, R.id.tvMsg));
        assertEquals(View.GONE, d.findViewById(R.id.btnComplain).getVisibility());
    }

    @Test
    public void historyNumberSearchEmptyFieldStatusSheetAndNoData() {
        // One order succeeds and the 99999 one fails for the same number, so a number search lists
        // both.
        pay("9833333333", "40", "VI");
        pay("9833333333", "99999", "VI");
        RechargeHistoryActivity h = open(3, RechargeHistoryActivity.class);
        search(h, "9833333333");
        assertEquals("9833333333 · Vi;9833333333 · Vi;", rows(h, R.id.rvList));
        // An empty search sets a field error instead of searching.
        search(h, "");
        assertEquals("Enter Mobile Number or Order Id", ((TextInputLayout) h.findViewById(R.id.tilNumber)).getError());
        click(h.findViewById(R.id.etStatus));
        // Status row 2 is "Failure"; the only remaining row's detail is red and has no complaint
        // button.
        pick(2);
        assertEquals("Failure", text(h, R.id.etStatus));
        View d = sheet(h, R.id.rvList, 0);
        assertEquals("Failure", text(d, R.id.tvStatus));
        assertEquals(color(h, R.color.colorRed), ((TextView) d.findViewById(R.id.tvStatus)).getCurrentTextColor());
        assertEquals(View.GONE, d.findViewById(R.id.btnComplain).getVisibility());
        click(h.findViewById(R.id.etStatus));
        // Status row 1 matches none of this number's orders, so the list empties and the no-data
        // image shows.
        pick(1);
        assertEquals("", rows(h, R.id.rvList));
        assertEquals(View.VISIBLE, h.findViewById(R.id.ivNoData).getVisibility());
    }

    @Test
    public void checkStatusOfAPendingRechargeListsThatNumber() {
        // Two successful orders for different numbers exist before the prepaid screen tries
        // another order for the first number.
        pay("9844444444", "60", "AT");
        pay("9855555555", "70", "AT");
        PrepaidActivity p = open(0, PrepaidActivity.class);
        ((TextView) p.findViewById(R.id.etNumber)).setText("9844444444");
        ((TextView) p.findViewById(R.id.etAmount)).setText("80");
        click(p.findViewById(R.id.etOperator));
        pick(0);
        click(p.findViewById(R.id.btnProceed));
        View d = latestDialog().findViewById(R.id.btnPositive).getRootView();
        // Pointing http.proxyPort at port 1 for the confirm tap makes that request fail in
        // transport, which gives the pending result; the finally block restores the standIn port
        // so later calls connect even if the click throws.
        System.setProperty("http.proxyPort", "1");
        try {
            click(d.findViewById(R.id.btnPositive));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
        }
        // The neutral Check Status button opens the history filtered on the typed number, so only
        // the earlier order for it is listed and the other number's order is left out.
        click(d.findViewById(R.id.btnNeutral));
        RechargeHistoryActivity h = start(RechargeHistoryActivity.class, shadowOf(p).getNextStartedActivity());
        assertEquals("9844444444 · Airtel;", rows(h, R.id.rvList));
    }

    @Test
    public void bbpsReportFiltersByNumberOrStatusAndShowsDetails() {
        // These bill payments use postpaid operator codes, and the 99999 one fails.
        String id = pay("9866666666", "499.5", "ATP");
        pay("9866666666", "99999", "ATP");
        pay("9877777777", "300", "JOP");
        BBPSReportActivity b = open(4, BBPSReportActivity.class);
        search(b, "9866666666");
        assertEquals("9866666666 · Airtel Postpaid;9866666666 · Airtel Postpaid;", rows(b, R.id.rvList));
        // Row 1 is the older, successful payment: bill and debit amounts are both 499.50 and the
        // status is green.
        View d = sheet(b, R.id.rvList, 1);
        assertEquals(id + "9866666666499.50499.50Success", text(d, R.id.tvOrderId) + text(d, R.id.tvNumber)
                + text(d, R.id.tvBillAmount) + text(d, R.id.tvDebitAmount) + text(d, R.id.tvStatus));
        assertEquals(color(b, R.color.colorLightGreen), ((TextView) d.findViewById(R.id.tvStatus)).getCurrentTextColor());
        // Row 0, the failed payment, shows the billed 99999.00 but 0.00 debited, in red.
        d = sheet(b, R.id.rvList, 0);
        assertEquals("99999.000.00", text(d, R.id.tvBillAmount) + text(d, R.id.tvDebitAmount));
        assertEquals(color(b, R.color.colorRed), ((TextView) d.findViewById(R.id.tvStatus)).getCurrentTextColor());
        // Picking status row 0 sets "Success" and clears the number field, so the list now holds
        // successful payments for all numbers, newest first.
        click(b.findViewById(R.id.etStatus));
        pick(0);
        assertEquals("Success", text(b, R.id.etStatus) + text(b, R.id.etNumber));
        assertTrue(rows(b, R.id.rvList).startsWith("9877777777 · Jio Postpaid;9866666666 · Airtel Postpaid;"));
        assertEquals("Success", text(sheet(b, R.id.rvList, 1), R.id.tvStatus));
    }

    @Test
    public void bbpsReportEmptyNumberNoDataAndNumberClearsStatus() {
        // The second order uses a prepaid operator code, so it is not part of the BBPS report.
        pay("9888888888", "100", "VIP");
        pay("9899999999", "100", "VI");
        BBPSReportActivity b = open(4, BBPSReportActivity.class);
        // An empty consumer number sets a field error instead of searching.
        search(b, "");
        assertEquals("Enter Consumer Number", ((TextInputLayout) b.findViewById(R.id.tilNumber)).getError());
        search(b, "9899999999");
        assertEquals("", rows(b, R.id.rvList));
        assertEquals(View.VISIBLE, b.findViewById(R.id.ivNoData).getVisibility());
        // A status is picked before the number search; the search then clears the status, the
        // no-data image and the field error, and lists only that number's payment.
        click(b.findViewById(R.id.etStatus));
        pick(0);
        search(b, "9888888888");
        assertEquals("9888888888 · Vi Postpaid;", rows(b, R.id.rvList));
        assertEquals("", text(b, R.id.etStatus));
        assertEquals(View.GONE, b.findViewById(R.id.ivNoData).getVisibility());
        assertNull(((TextInputLayout) b.findViewById(R.id.tilNumber)).getError());
    }
}
