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

@Config(qualifiers = "h1200dp")
public class PostpaidTest extends AppTest {

    @Test
    public void postpaidBillPayFromMainIsChargedToTheAccount() {
        PostpaidActivity p = open(PostpaidActivity.class, "Postpaid Bill Pay");
        pickContact(p, "+91 99887 76655");
        assertEquals("9988776655", text(p, R.id.etNumber));
        double balance = standIn.balance("retailer");
        fill(p, "9988776655", "450", "Vi Postpaid");
        click(p.findViewById(R.id.btnProceed));
        assertEquals("Bill payment for Vi Postpaid", dialog(R.id.tvOperator));
        assertEquals("9988776655", dialog(R.id.tvNumber));
        assertEquals("₹ 450.00", dialog(R.id.tvAmount));
        click(latestDialog().findViewById(R.id.btnPositive));
        assertTrue(dialog(R.id.tvMsg).startsWith("Recharge of Rs 450 for 9988776655 successful"));
        assertEquals("Close", dialog(R.id.btnNegative));
        assertEquals(balance - 450, standIn.balance("retailer"), 0.001);
        assertEquals(1, orders("Success", "9988776655"));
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
        DTHPlansActivity d = open(DTHPlansActivity.class, "DTH Plans");
        RecyclerView plans = d.findViewById(R.id.rvList);
        assertEquals("Monthly Pack", text(d, R.id.etPack));
        assertEquals(Arrays.asList("₹ 249", "₹ 449", "₹ 269", "₹ 529"), titles(plans));
        assertEquals(View.GONE, d.findViewById(R.id.ivNoData).getVisibility());
        click(d.findViewById(R.id.etPack));
        click(row(sheet(), "Yearly Pack"));
        assertEquals(Arrays.asList("₹ 2739", "₹ 4939", "₹ 2959", "₹ 5819"), titles(plans));
        click(row(plans, "₹ 2959"));
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals("2959", shadowOf(d).getResultIntent().getStringExtra("Amount"));
        assertTrue(d.isFinishing());
    }

    @Test
    public void dthPlansShowNoDataOnlyWithoutPlans() {
        signIn();
        DTHPlansActivity d = start(DTHPlansActivity.class,
                new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), DTHPlansActivity.class).putExtra("Operator", "Sun Direct"));
        assertEquals(0, ((RecyclerView) d.findViewById(R.id.rvList)).getChildCount());
        assertEquals(View.VISIBLE, d.findViewById(R.id.ivNoData).getVisibility());
    }
}
