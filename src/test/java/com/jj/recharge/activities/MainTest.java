/*
 * Checks MainActivity's menu routing, the domain screen that stores per-domain service URLs, and
 * the sign-out that follows an expired session. tap() lays out the menu list and returns the
 * intent MainActivity starts, and entry() pairs that with a fresh sign-in.
 */
package com.jj.recharge.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.jj.recharge.AppTest;
import com.jj.recharge.utils.Prefs;
import com.recharge.jj.R;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {
    /**
     * Menu entries in list order; each index maps to the activity named by the entry plus
     * "Activity", and other tests open screens by these indices.
     */
    static final String[] SCREENS = {"Prepaid", "Postpaid", "DTHPlans", "RechargeHistory", "BBPSReport", "Ledger",
            "Commission", "RequestFund", "FundReport", "Help", "Domain"};

    /**
     * Lays out the list in a 1000 by 5000 pixel box so that row i is bound before its holder is
     * fetched.
     */
    static Intent tap(Activity main, int i) {
        RecyclerView rv = main.findViewById(R.id.rvList);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        click(rv.findViewHolderForAdapterPosition(i).itemView);
        return shadowOf(main).getNextStartedActivity();
    }

    static Intent entry(int i) {
        signIn();
        return tap(start(MainActivity.class), i);
    }

    /**
     * Menu entry 10 opens the domain screen, and the floating button submits the typed domain.
     */
    DomainActivity domain(String typed) {
        DomainActivity d = start(DomainActivity.class, entry(10));
        ((TextView) d.findViewById(R.id.etDomain)).setText(typed);
        click(d.findViewById(R.id.fabDomain));
        return d;
    }

    @Test
    public void eachEntryOpensItsScreen() {
        MainActivity main = start(MainActivity.class);
        for (int i = 0; i < SCREENS.length; i++)
            assertEquals("com.jj.recharge.activities." + SCREENS[i] + "Activity", tap(main, i).getComponent().getClassName());
    }

    @Test
    public void knownDomainStoresItsUrlsAndRestartsAtSplash() {
        // A domain typed with https and a www prefix is stored as plain http service and BBPS URLs
        // without the www; the app is marked white label, its config is saved, and it restarts at
        // the splash screen.
        DomainActivity d = domain("https://www.demo.jjrecharge.com");
        assertEquals("http://demo.jjrecharge.com/Android-Service.asmx", Prefs.getServiceUrl());
        assertEquals("http://demo.jjrecharge.com/Android-Service-BBPS.asmx", Prefs.getBbpsUrl());
        assertTrue(Prefs.isWhiteLabel());
        assertTrue(Prefs.getConfig().contains("JJ Recharge"));
        assertEquals(SplashActivity.class.getName(), nextScreen(d));
    }

    @Test
    public void unknownOrEmptyDomainStoresNothing() {
        // An empty domain opens no dialog; an unregistered one shows an error, keeps the service
        // URL already stored, and starts no next screen.
        DomainActivity d = domain("");
        assertNull(latestDialog());
        ((TextView) d.findViewById(R.id.etDomain)).setText("www.nowhere.com");
        click(d.findViewById(R.id.fabDomain));
        assertEquals("Domain not registered", ((TextInputLayout) d.findViewById(R.id.tilDomain)).getError().toString());
        assertEquals("http://api.example/Android-Service.asmx", Prefs.getServiceUrl());
        assertNull(nextScreen(d));
    }

    @Test
    public void expiredSessionReturnsToSignIn() {
        // The commission intent is taken while the session is valid; once the backend expires
        // sessions, starting that screen signs out, setting the login flag to false, emptying the
        // token and moving to LoginActivity.
        Intent commission = entry(6);
        standIn.expireSessions();
        assertEquals(LoginActivity.class.getName(), nextScreen(start(CommissionActivity.class, commission)));
        assertFalse(Prefs.getPreferences().getBoolean("is_user_login_to_classified", true));
        assertEquals("", Prefs.getToken());
    }
}
