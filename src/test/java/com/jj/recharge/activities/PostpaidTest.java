/*
 * Runs PrepaidTest's shared flows against the postpaid bill-pay screen with postpaid operators. It
 * also checks the DTH plans screen, which lists plans per pack and returns the picked amount.
 * Screens are opened by their menu title through PrepaidTest.open.
 */
package com.jj.recharge.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jj.recharge.AppTest;
import com.recharge.jj.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.jj.recharge.activities.PrepaidTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 1200dp tall screen gives the plan lists room, since titles() reads only the rows laid out as
 * child views.
 */
@Config(qualifiers = "h1200dp")
public class PostpaidTest extends AppTest {

    @Test
    public void postpaidBillPayFromMainIsChargedToTheAccount() {
        chargedToTheAccount(open(PostpaidActivity.class, "Postpaid Bill Pay"), "+91 99887 76655", "9988776655", "450",
                "Vi Postpaid", "Bill payment for Vi Postpaid");
    }

    @Test
    public void postpaidChecksFieldsInOrderAndListsPostpaidOperators() {
        validatesInOrder(open(PostpaidActivity.class, "Postpaid Bill Pay"), "Airtel Postpaid,Jio Postpaid,Vi Postpaid");
    }

    @Test
    public void postpaidFailureRetriesTheSameOrder() {
        failureRetries(open(PostpaidActivity.class, "Postpaid Bill Pay"), "Jio Postpaid");
    }

    @Test
    public void postpaidTransportErrorIsPendingWithCheckStatus() throws Exception {
        transportErrorIsPending(open(PostpaidActivity.class, "Postpaid Bill Pay"), "Airtel Postpaid");
    }

    @Test
    public void dthPlansFromMainReloadForThePackAndReturnTheAmount() {
        // The monthly pack loads by default; picking the yearly pack in the sheet reloads the four
        // plans at yearly prices.
        DTHPlansActivity d = open(DTHPlansActivity.class, "DTH Plans");
        RecyclerView plans = d.findViewById(R.id.rvList);
        assertEquals("Monthly Pack", text(d, R.id.etPack));
        assertEquals(Arrays.asList("₹ 249", "₹ 449", "₹ 269", "₹ 529"), titles(plans));
        assertEquals(View.GONE, d.findViewById(R.id.ivNoData).getVisibility());
        click(d.findViewById(R.id.etPack));
        click(row(sheet(), "Yearly Pack"));
        assertEquals(Arrays.asList("₹ 2739", "₹ 4939", "₹ 2959", "₹ 5819"), titles(plans));
        // Tapping a plan returns its price under "Amount" without the rupee prefix, sets RESULT_OK
        // and finishes the screen.
        click(row(plans, "₹ 2959"));
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals("2959", shadowOf(d).getResultIntent().getStringExtra("Amount"));
        assertTrue(d.isFinishing());
    }

    @Test
    public void dthPlansShowNoDataOnlyWithoutPlans() {
        signIn();
        // Starts the plans screen directly with an Operator extra that has no plans, so no rows
        // are laid out and the no-data image shows.
        DTHPlansActivity d = start(DTHPlansActivity.class,
                new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), DTHPlansActivity.class).putExtra("Operator", "Sun Direct"));
        assertEquals(0, ((RecyclerView) d.findViewById(R.id.rvList)).getChildCount());
        assertEquals(View.VISIBLE, d.findViewById(R.id.ivNoData).getVisibility());
    }
}
