/*
 * Tests the prepaid recharge screen and, through static helpers that PostpaidTest also uses, the
 * common order flow: fill in number, amount and operator, confirm in a dialog, then read the
 * result dialog. Results are checked against the backend's balance and by counting orders through
 * ApiClient's rechargeHistory call. Lists are read by title through their laid-out child views.
 * text() returns null for a hidden view, so tests can tell hidden from empty.
 */
package com.jj.recharge.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.jj.recharge.AppTest;
import com.jj.recharge.network.ApiClient;
import com.jj.recharge.utils.Prefs;
import com.recharge.jj.R;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrepaidTest extends AppTest {

    // Helpers shared with PostpaidTest; open() signs in and taps the entry in MainActivity.
    static <T extends Activity> T open(Class<T> type, String entry) {
        signIn();
        MainActivity main = start(MainActivity.class);
        click(row(main.findViewById(R.id.rvList), entry));
        return start(type, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Reads tvTitle from each child view in order; only rows laid out as children are seen, not
     * every adapter item.
     */
    static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) titles.add(text(rv.getChildAt(i), R.id.tvTitle));
        return titles;
    }

    /**
     * A title that is not shown gives index -1, and getChildAt then returns null.
     */
    static View row(RecyclerView rv, String title) {
        return rv.getChildAt(titles(rv).indexOf(title));
    }

    static RecyclerView sheet() {
        return latestDialog().findViewById(R.id.rvBottomSheet);
    }

    /**
     * Returns null instead of the text when the view is not VISIBLE, so an assertion on a hidden
     * field fails instead of matching its leftover text.
     */
    static String text(View parent, int id) {
        View v = parent.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String dialog(int id) {
        return text(latestDialog().getWindow().getDecorView(), id);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        idle();
    }

    /**
     * Number and amount are typed first, then the operator is chosen from the bottom sheet that
     * the operator field opens.
     */
    static void fill(Activity a, String number, String amount, String operator) {
        type(a, R.id.etNumber, number);
        type(a, R.id.etAmount, amount);
        click(a.findViewById(R.id.etOperator));
        click(row(sheet(), operator));
    }

    /**
     * Installs a cursor that always has a first row and answers column "data1", the phone number
     * column, with the given number; then taps the contact icon, expects an ACTION_PICK started
     * for result, and returns a contact URI so the screen reads the number through that cursor.
     */
    static void pickContact(Activity a, String number) {
        shadowOf(a.getContentResolver()).setCursor(new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return column.equals("data1") ? 0 : -1; }
            @Override public String getString(int column) { return number; }
            @Override public void close() { }
        });
        click(a.findViewById(R.id.text_input_end_icon));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        idle();
    }

    /**
     * Calls the history service directly and counts the orders it returns for that status and
     * number.
     */
    static int orders(String status, String number) {
        return ApiClient.INSTANCE.getService().rechargeHistory(status, number, Prefs.getToken(), Prefs.getUserId(), "device-1", "en")
                .blockingFirst().getDataList().getAsJsonArray().size();
    }

    static void validatesInOrder(Activity a, String operators) {
        // Each step is a number, an amount and the expected error. Errors appear in field order,
        // so the operator error shows only once a valid number and an amount are typed. A
        // ten-digit number starting with 5 and one written with brackets and a dash are both
        // refused.
        String[][] steps = {{"", "", "Please enter mobile number"}, {"5123456789", "", "Please enter valid mobile number"},
                {"(987)654-3210", "", "Please enter valid mobile number"},
                {"9876543210", "", "Please enter amount"}, {"9876543210", "50", "Please select operator"}};
        int[] fields = {R.id.tilNumber, R.id.tilNumber, R.id.tilNumber, R.id.tilAmount, R.id.tilOperator};
        for (int i = 0; i < steps.length; i++) {
            type(a, R.id.etNumber, steps[i][0]);
            type(a, R.id.etAmount, steps[i][1]);
            click(a.findViewById(R.id.btnProceed));
            assertEquals(steps[i][2], String.valueOf(((TextInputLayout) a.findViewById(fields[i])).getError()));
            // No confirmation dialog may open while a field is invalid.
            assertNull(latestDialog().findViewById(R.id.btnPositive));
        }
        // Leaves the operator sheet open, so a caller can pick from it next.
        click(a.findViewById(R.id.etOperator));
        assertEquals(Arrays.asList(operators.split(",")), titles(sheet()));
    }

    static void failureRetries(Activity a, String operator) {
        // An amount of 99999 fails with "Insufficient balance", and the result dialog offers Retry
        // and Close.
        fill(a, "9123456789", "99999", operator);
        click(a.findViewById(R.id.btnProceed));
        click(latestDialog().findViewById(R.id.btnPositive));
        assertEquals("Insufficient balance", dialog(R.id.tvMsg));
        assertEquals("Retry", dialog(R.id.btnPositive));
        assertEquals("Close", dialog(R.id.btnNegative));
        // Retry sends the order again and it fails again, leaving two failed orders for the
        // number.
        click(latestDialog().findViewById(R.id.btnPositive));
        assertEquals("Insufficient balance", dialog(R.id.tvMsg));
        assertEquals(2, orders("Failure", "9123456789"));
        Dialog d = latestDialog();
        // With no active network, Retry shows a separate alert, and Close on the result dialog
        // still dismisses that dialog.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(d.findViewById(R.id.btnPositive));
        assertEquals("No internet connection", dialog(android.R.id.message));
        assertEquals("Close", text(d.getWindow().getDecorView(), R.id.btnNegative));
        click(d.findViewById(R.id.btnNegative));
        assertFalse(d.isShowing());
    }

    static void transportErrorIsPending(Activity a, String operator) throws Exception {
        fill(a, "9012345678", "20", operator);
        click(a.findViewById(R.id.btnProceed));
        // The backend is stopped just before confirming so the request fails in transport, and is
        // started again right after so later calls connect.
        standIn.stop();
        click(latestDialog().findViewById(R.id.btnPositive));
        startStandIn();
        assertEquals("Recharge Status Pending, Please check the status from Recharge Report", dialog(R.id.tvMsg));
        assertEquals("Check Status", dialog(R.id.btnNeutral));
        assertEquals("Close", dialog(R.id.btnNegative));
        // Check Status opens the recharge history for the number and finishes this screen.
        click(latestDialog().findViewById(R.id.btnNeutral));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RechargeHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9012345678", next.getStringExtra("Number"));
        assertTrue(a.isFinishing());
    }

    /** A picked contact "+91 …" fills the number; the confirmed order is charged to the account. */
    static void chargedToTheAccount(Activity a, String contact, String number, String amount, String operator, String header) {
        // The "+91" prefix and spaces of the picked contact are dropped, leaving ten digits in the
        // number field.
        pickContact(a, contact);
        assertEquals(number, text(a, R.id.etNumber));
        // The balance is read before the order so the charge can be checked afterwards.
        double balance = standIn.balance("retailer");
        fill(a, number, amount, operator);
        click(a.findViewById(R.id.btnProceed));
        assertEquals(header, dialog(R.id.tvOperator));
        assertEquals(number, dialog(R.id.tvNumber));
        // The confirm dialog shows the amount with ".00" appended, so this check holds only for
        // whole-number amounts.
        assertEquals("₹ " + amount + ".00", dialog(R.id.tvAmount));
        click(latestDialog().findViewById(R.id.btnPositive));
        assertTrue(dialog(R.id.tvMsg).startsWith("Recharge of Rs " + amount + " for " + number + " successful"));
        assertEquals("Close", dialog(R.id.btnNegative));
        // The balance must drop by the amount within 0.001, and exactly one successful order must
        // exist for the number, which assumes the number had no earlier success.
        assertEquals(balance - Double.parseDouble(amount), standIn.balance("retailer"), 0.001);
        assertEquals(1, orders("Success", number));
    }

    @Test
    public void prepaidRechargeFromMainIsChargedToTheAccount() {
        chargedToTheAccount(open(PrepaidActivity.class, "Prepaid Recharge"), "+91 98765 43210", "9876543210", "199", "Jio", "Recharge for Jio");
    }

    @Test
    public void prepaidPlansAndBestOfferFillTheAmount() {
        PrepaidActivity p = open(PrepaidActivity.class, "Prepaid Recharge");
        // The amount is left empty; the chosen plan fills it in.
        fill(p, "9876543210", "", "Airtel");
        click(p.findViewById(R.id.tvPlans));
        Intent plans = shadowOf(p).getNextStartedActivityForResult().intent;
        // The plans screen is started from the intent the prepaid screen launched for result.
        PrepaidPlansActivity pp = start(PrepaidPlansActivity.class, plans);
        click(pp.findViewById(R.id.etZone));
        click(row(sheet(), "Delhi NCR"));
        // A zone alone lists nothing; a plan type must also be picked.
        assertEquals(0, ((RecyclerView) pp.findViewById(R.id.rvList)).getChildCount());
        click(pp.findViewById(R.id.etType));
        click(row(sheet(), "Data"));
        assertEquals(Arrays.asList("₹ 19", "₹ 65"), titles(pp.findViewById(R.id.rvList)));
        click(row(pp.findViewById(R.id.rvList), "₹ 65"));
        assertEquals(Activity.RESULT_OK, shadowOf(pp).getResultCode());
        // The plans result is fed back through receiveResult, and that fills the amount field.
        shadowOf(p).receiveResult(plans, Activity.RESULT_OK, shadowOf(pp).getResultIntent());
        assertEquals("65", text(p, R.id.etAmount));

        // Best offer opens the same plans screen with a zone and the "Best Offer" type already
        // set.
        click(p.findViewById(R.id.tvBestOffer));
        PrepaidPlansActivity best = start(PrepaidPlansActivity.class, shadowOf(p).getNextStartedActivityForResult().intent);
        assertEquals("Maharashtra", text(best, R.id.etZone));
        assertEquals("Best Offer", text(best, R.id.etType));
        assertEquals(Arrays.asList("₹ 349", "₹ 599", "₹ 839"), titles(best.findViewById(R.id.rvList)));
    }

    @Test
    public void prepaidChecksFieldsInOrderListsPrepaidOperatorsAndShowsPlansForAValidNumber() {
        PrepaidActivity p = open(PrepaidActivity.class, "Prepaid Recharge");
        // validatesInOrder leaves the operator sheet open; the plans and offers links stay hidden
        // until an operator is picked from it.
        validatesInOrder(p, "Airtel,Jio,Vi,BSNL");
        assertEquals(View.GONE, p.findViewById(R.id.llPlansOffers).getVisibility());
        click(row(sheet(), "Vi"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.llPlansOffers).getVisibility());
        // A number starting with 5, or one of nine digits, hides the links again.
        type(p, R.id.etNumber, "5876543210");
        assertEquals(View.GONE, p.findViewById(R.id.llPlansOffers).getVisibility());
        type(p, R.id.etNumber, "987654321");
        assertEquals(View.GONE, p.findViewById(R.id.llPlansOffers).getVisibility());
    }

    @Test
    public void prepaidFailureRetriesTheSameOrder() {
        failureRetries(open(PrepaidActivity.class, "Prepaid Recharge"), "Airtel");
    }

    @Test
    public void prepaidTransportErrorIsPendingWithCheckStatus() throws Exception {
        transportErrorIsPending(open(PrepaidActivity.class, "Prepaid Recharge"), "BSNL");
    }
}
