/*
 * Drives the fund request and fund report screens end to end through the UI, opening them from
 * MainActivity's menu list by position and checking what the standIn backend returns. Small static
 * helpers lay out a RecyclerView and return a bound row, pick from bottom-sheet lists, tap days in
 * the deposit calendar, and submit the form while asserting which TextInputLayout carries an
 * error. Each test signs in first. The first test's report check relies on its own submission
 * being the newest row.
 */
package com.jj.recharge.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textfield.TextInputLayout;
import com.jj.recharge.AppTest;
import com.jj.recharge.utils.Prefs;
import com.recharge.jj.R;
import java.util.Calendar;
import org.junit.Test;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.applandeo.materialcalendarview.R.id.calendarViewPager;
import static com.applandeo.materialcalendarview.R.id.positiveButton;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FundTest extends AppTest {
    /**
     * Scrolls, measures with zero (unspecified) specs and lays the list out in a 1000 by 9000
     * pixel box so that the holder for pos is bound; without a layout pass
     * findViewHolderForAdapterPosition can return null and itemView then throws.
     */
    static View row(View rv, int pos) {
        RecyclerView r = (RecyclerView) rv;
        r.scrollToPosition(pos);
        r.measure(0, 0);
        r.layout(0, 0, 1000, 9000);
        return r.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Taps menu row entry in a fresh MainActivity and starts type with the intent that tap
     * recorded; entry follows the order listed in MainTest.SCREENS, where 7 is RequestFund and 8
     * is FundReport.
     */
    static <T extends Activity> T open(Class<T> type, int entry) {
        MainActivity main = start(MainActivity.class);
        click(row(main.findViewById(R.id.rvList), entry));
        return start(type, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Opens the field's bottom sheet by tapping the field, then taps row pos of the newest
     * dialog's rvBottomSheet list, so the sheet must be the latest dialog shown.
     */
    static void pick(Activity a, int field, int pos) {
        click(a.findViewById(field));
        click(row(latestDialog().findViewById(R.id.rvBottomSheet), pos));
    }

    /**
     * root must be an Activity or a Dialog and the found view a TextView; anything else fails a
     * cast.
     */
    static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /**
     * Returns the date back days before now, where a negative back looks ahead, in
     * day/month/four-digit-year form: the same pattern date() matches calendar cells against, so
     * day(0) is today and day(15) is fifteen days ago.
     */
    static String day(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -back);
        return String.format("%td/%<tm/%<tY", c);
    }

    /** Opens the deposit date picker, taps the days so many days back, then OK. */
    static void date(Activity a, int... backs) {
        click(a.findViewById(R.id.etDate));
        Dialog d = latestDialog();
        ViewGroup pager = d.findViewById(calendarViewPager);
        // For each offset, every page of the calendar pager is scanned and each GridView cell
        // whose item formats to that date gets an item click; with no offsets nothing is tapped
        // and OK confirms the picker's preset, which the first test expects to be today.
        for (int back : backs)
            for (int p = 0; p < pager.getChildCount(); p++) {
                GridView g = (GridView) pager.getChildAt(p);
                for (int i = 0; i < g.getCount(); i++)
                    if (String.format("%td/%<tm/%<tY", g.getItemAtPosition(i)).equals(day(back)))
                        g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
            }
        // positiveButton comes from the calendar library's resources, so it is looked up on the
        // dialog rather than the activity.
        click(d.findViewById(positiveButton));
    }

    static CharSequence err(Activity a, int til) {
        return ((TextInputLayout) a.findViewById(til)).getError();
    }

    /** Taps Submit: this field, and no later one, shows its error. */
    static void submit(Activity a, int til, String error) {
        // The error may be any CharSequence, so String.valueOf turns it into a String for a text
        // comparison; a missing error becomes "null" and fails with both values shown.
        click(a.findViewById(R.id.btnPlaceOrder));
        assertEquals(error, String.valueOf(err(a, til)));
        // Only the remark layout, the last in the form, is checked for staying clear, and that
        // check is skipped when the remark itself is under test.
        if (til != R.id.tilRemark) assertNull(err(a, R.id.tilRemark));
    }

    @Test
    public void requestFundFromMainThenSeeItInFundReport() {
        signIn();
        // Entry 7 opens the request screen; after request-to row 0, payment mode row 1 and bank
        // row 1 are picked, the bank field shows name and account joined by " - ".
        RequestFundActivity a = open(RequestFundActivity.class, 7);
        pick(a, R.id.etRequestTo, 0);
        pick(a, R.id.etPaymentMode, 1);
        pick(a, R.id.etBank, 1);
        assertEquals("HDFC Bank - 50200012345678", text(a, R.id.etBank));
        // The info icon opens a dialog with the picked bank's name, branch, IFSC, account and
        // holder, joined here with "|" so one comparison covers all five.
        click(a.findViewById(R.id.ivInfo));
        Dialog s = latestDialog();
        assertEquals("HDFC Bank|Connaught Place, New Delhi|HDFC0000123|50200012345678|JJ Recharge Pvt Ltd",
                String.join("|", text(s, R.id.tvName), text(s, R.id.tvBranch), text(s, R.id.tvIFSC),
                        text(s, R.id.tvAccount), text(s, R.id.tvHolder)));
        type(a, R.id.etAmount, "2500");
        // With no offsets, date() accepts the picker's preset day.
        date(a);
        type(a, R.id.etRefNo, "UTR5501");
        type(a, R.id.etRemark, "Stock top-up");
        click(a.findViewById(R.id.btnPlaceOrder));
        Dialog m = latestDialog();
        assertTrue(text(m, android.R.id.message).startsWith("Fund request submitted successfully"));
        // button1 is the alert's positive button; the request screen then finishes with RESULT_OK.
        click(m.findViewById(android.R.id.button1));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // The new request is expected as row 0 of the report: the title is "role · mode", the
        // description is "date · status", and the amount has two decimals, so "2500" reads "₹
        // 2500.00".
        FundReportActivity r = open(FundReportActivity.class, 8);
        View first = row(r.findViewById(R.id.rvList), 0);
        assertEquals("Retailer · NEFT|" + day(0) + " · Pending|₹ 2500.00", text3(first));
        // Tapping the row opens a detail dialog that repeats the bank, account, amount and remark.
        click(first);
        s = latestDialog();
        assertEquals("HDFC Bank 50200012345678 2500.00 Stock top-up", text(s, R.id.tvBank) + " "
                + text(s, R.id.tvAccount) + " " + text(s, R.id.tvAmount) + " " + text(s, R.id.tvRemark));
    }

    /**
     * Joins a report row's title, description and amount with "|", the format the first test
     * compares against.
     */
    static String text3(View v) {
        return ((TextView) v.findViewById(R.id.tvTitle)).getText() + "|" + ((TextView) v.findViewById(R.id.tvDesc)).getText()
                + "|" + ((TextView) v.findViewById(R.id.tvAmount)).getText();
    }

    @Test
    public void fieldErrorsOneATapTypedBankDateRangeAndRefusedRequest() {
        signIn();
        // Starts the request screen directly and submits after each single fix, so every step
        // shows the next field in the form's validation order.
        RequestFundActivity a = start(RequestFundActivity.class);
        submit(a, R.id.tilRequestTo, "Please select from options");
        pick(a, R.id.etRequestTo, 0);
        submit(a, R.id.tilPaymentMode, "Please select from options");
        pick(a, R.id.etPaymentMode, 0);
        submit(a, R.id.tilBank, "Please select from options");
        // Re-picking request-to row 1 swaps the bank drop-down for typed bank name, branch and
        // payer account fields, which are then validated in that order.
        pick(a, R.id.etRequestTo, 1);
        assertEquals("Distributor", text(a, R.id.etRequestTo));
        assertEquals(GONE, a.findViewById(R.id.tilBank).getVisibility());
        assertEquals(VISIBLE, a.findViewById(R.id.llBankDetail).getVisibility());
        submit(a, R.id.tilBankName, "Please enter bank name");
        type(a, R.id.etBankName, "Axis Bank");
        submit(a, R.id.tilBankBranch, "Please enter bank branch name");
        type(a, R.id.etBankBranch, "Fort, Mumbai");
        submit(a, R.id.tilPayerAccount, "Please enter payer account number");
        type(a, R.id.etPayerAccount, "917010001234");
        // Zero and an eleven-digit amount are both refused with the same message; 1200 is then
        // accepted.
        type(a, R.id.etAmount, "0");
        submit(a, R.id.tilAmount, "Please enter valid deposit amount");
        type(a, R.id.etAmount, "99999999999");
        submit(a, R.id.tilAmount, "Please enter valid deposit amount");
        type(a, R.id.etAmount, "1200");
        submit(a, R.id.tilDate, "Please select deposit date");
        // After tapping sixteen days back and tomorrow, the test expects today in the field, while
        // a tap fifteen days back is taken.
        date(a, 16, -1);
        assertEquals(day(0), text(a, R.id.etDate));
        date(a, 15);
        assertEquals(day(15), text(a, R.id.etDate));
        submit(a, R.id.tilRefNo, "Please enter reference number");
        type(a, R.id.etRefNo, "UTR9000");
        submit(a, R.id.tilRemark, "Please enter remark");
        type(a, R.id.etRemark, "Cash deposit");
        // Every field is now filled, so the refusal comes from the standIn backend, which reports
        // the reference number as already used; dismissing that alert leaves the form open.
        click(a.findViewById(R.id.btnPlaceOrder));
        Dialog m = latestDialog();
        assertEquals("Reference number already used", text(m, android.R.id.message));
        click(m.findViewById(android.R.id.button1));
        assertFalse(a.isFinishing());
    }

    @Test
    public void fundReportNoDataThenStatusColours() {
        signIn();
        // Storing MEMBER_ID RT1003 with a session from standIn.openSession switches to a member
        // whose report is expected to be empty, so the no-data image shows.
        Prefs.getPreferences().edit().putString("MEMBER_ID", "RT1003")
                .putString("SECURITY_TOKEN", standIn.openSession("whitelabel")).apply();
        FundReportActivity r = start(FundReportActivity.class);
        assertEquals(VISIBLE, r.findViewById(R.id.ivNoData).getVisibility());
        // Signing in again restores the default member, whose report has rows and hides the image.
        signIn();
        r = start(FundReportActivity.class);
        assertEquals(GONE, r.findViewById(R.id.ivNoData).getVisibility());
        RecyclerView rv = r.findViewById(R.id.rvList);
        int n = rv.getAdapter().getItemCount();
        // colours[i] and the amount 1500.5 * (i + 1) belong to the i-th row counted from the end:
        // the last row should be green with 1500.50, the one before it red with 3001.00, and the
        // third from last blue with 4501.50.
        int[] colours = {R.color.colorLightGreen, R.color.colorRed, R.color.colorBlue};
        for (int i = 0; i < 3; i++) {
            click(row(rv, n - 1 - i));
            TextView status = latestDialog().findViewById(R.id.tvStatus);
            assertEquals(ContextCompat.getColor(r, colours[i]), status.getCurrentTextColor());
            assertEquals(String.format("%.2f", 1500.5 * (i + 1)), text(latestDialog(), R.id.tvAmount));
        }
    }
}
