/*
 * Drives LoginActivity under Robolectric through sign-in against the local API server held in
 * standIn, covering field validation, role choice from a bottom sheet, the OTP step for an
 * unverified account, lost connections and refused logins. Each test goes through signInAs, which
 * starts a fresh LoginActivity, picks a role if asked, fills user and password and taps the login
 * button. The assertions then read Prefs, the latest dialog and the next started activity.
 */
package com.jj.recharge.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.jj.recharge.AppTest;
import com.jj.recharge.utils.Prefs;
import com.recharge.jj.R;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {
    LoginActivity login;

    /**
     * A RecyclerView in a dialog that has not been measured or laid out has no view holders, so
     * findViewHolderForAdapterPosition would give null. Laying it out in a 1000 by 5000 box first
     * binds the row at position i, so its itemView can be clicked.
     */
    static void tap(RecyclerView rv, int i) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        click(rv.findViewHolderForAdapterPosition(i).itemView);
    }

    /**
     * Looks the TextInputLayout up in a Dialog or else an Activity; any other object fails the
     * cast. Gives null when no error is set, so a test can check that an error was cleared.
     */
    static String error(Object v, int id) {
        CharSequence e = ((TextInputLayout) (v instanceof Dialog ? ((Dialog) v).findViewById(id) : ((Activity) v).findViewById(id))).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Fails with a NullPointerException when no dialog has been shown.
     */
    static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * With role true, the role picker opens and its first row is tapped, which the first test
     * shows to be Retailer. With false the role field stays empty, so validation stops at the
     * role.
     */
    void signInAs(String user, String pass, boolean role) {
        login = start(LoginActivity.class);
        if (role) {
            click(login.findViewById(R.id.etRole));
            tap(latestDialog().findViewById(R.id.rvBottomSheet), 0);
        }
        ((TextView) login.findViewById(R.id.etUser)).setText(user);
        ((TextView) login.findViewById(R.id.etPass)).setText(pass);
        click(login.findViewById(R.id.fabLogin));
    }

    @Test
    public void signInSavesTheSessionAndOpensMain() {
        // retailer with pass123 is a seeded verified account on the server, so login completes in
        // one step with no OTP.
        signInAs("retailer", "pass123", true);
        assertEquals("Retailer", ((TextView) login.findViewById(R.id.etRole)).getText().toString());
        assertEquals("RT", Prefs.getRoleKey());
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        assertEquals("RT1001", Prefs.getUserId());
        assertEquals("9876543210", Prefs.getMobile());
        assertEquals("Welcome to JJ Recharge", Prefs.getPreferences().getString("COMPANY_NEWS", ""));
        // The token is a random UUID string, which always has 36 characters (32 hex digits and 4
        // hyphens), so only its length can be checked.
        assertEquals(36, Prefs.getToken().length());
        assertTrue(Prefs.getConfig().contains("JJ Recharge"));
        assertEquals(7, shadowOf(login).getLastRequestedPermission().requestCode);
    }

    @Test
    public void emptyFieldsShowTheirErrorAndSendNothing() {
        // Validation goes one field at a time in the order user, password, role. Each tap shows
        // only the first missing field's error, and filling a field clears its earlier error.
        signInAs("", "", false);
        assertEquals("Please enter user id", error(login, R.id.tilUser));
        ((TextView) login.findViewById(R.id.etUser)).setText("retailer");
        click(login.findViewById(R.id.fabLogin));
        assertNull(error(login, R.id.tilUser));
        assertEquals("Please enter password", error(login, R.id.tilPass));
        ((TextView) login.findViewById(R.id.etPass)).setText("pass123");
        click(login.findViewById(R.id.fabLogin));
        assertEquals("Please select role", error(login, R.id.tilRole));
        // With no dialog and no next screen, the missing role stopped the login before any request
        // answer was shown.
        assertNull(latestDialog());
        assertNull(shadowOf(login).peekNextStartedActivity().getComponent());
    }

    @Test
    public void unverifiedAccountSignsInWithTheOtp() throws Exception {
        // newretailer is seeded unverified with an OTP, so the credential step answers with the
        // OTP dialog instead of a session.
        signInAs("newretailer", "pass123", true);
        Dialog otp = latestDialog();
        click(otp.findViewById(R.id.btnSubmit));
        assertEquals("Please enter otp", error(otp, R.id.tilOtp));
        ((TextView) otp.findViewById(R.id.etOTP)).setText("111111");
        click(otp.findViewById(R.id.btnSubmit));
        assertEquals("Invalid OTP", error(otp, R.id.tilOtp));
        assertNull(shadowOf(login).peekNextStartedActivity().getComponent());
        // Closing the dialog and tapping login again repeats the credential step, which stores the
        // sent device id on the account.
        click(otp.findViewById(R.id.btnClose));
        click(login.findViewById(R.id.fabLogin));
        assertEquals("device-1", standIn.device("newretailer"));
        otp = latestDialog();
        ((TextView) otp.findViewById(R.id.etOTP)).setText("482913");
        // The server is stopped before submitting, so the app must show its connection error and
        // hide the progress view while keeping the dialog open for a retry.
        standIn.stop();
        click(otp.findViewById(R.id.btnSubmit));
        assertEquals("Error in connection", message());
        assertEquals(View.GONE, otp.findViewById(R.id.progress1).getVisibility());
        startStandIn();
        // After startStandIn the same dialog retries and succeeds, closing itself and opening
        // MainActivity as RT1002, newretailer's member id.
        click(otp.findViewById(R.id.btnSubmit));
        assertFalse(otp.isShowing());
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        assertEquals("RT1002", Prefs.getUserId());
    }

    @Test
    public void failedConfigurationAfterSignInIsShown() throws Exception {
        // The empty password only raises the field error, leaving this activity to reuse with the
        // password filled in.
        signInAs("retailer", "", true);
        ((TextView) login.findViewById(R.id.etPass)).setText("pass123");
        login.findViewById(R.id.fabLogin).performClick();
        // The server goes down between the tap and idle(), so by the test name the sign-in gets
        // through but the configuration request after it cannot connect.
        standIn.stop();
        idle();
        // The server is restarted before the assertions, so a failing assertion does not leave it
        // down.
        startStandIn();
        assertEquals("Error in connection", message());
        assertNull(shadowOf(login).peekNextStartedActivity().getComponent());
    }

    @Test
    public void refusedSignInShowsWhyAndStoresNothing() {
        // whitelabel has valid credentials, but the server marks it white-label and never sends
        // Invalid Login itself, so that refusal comes from the app.
        signInAs("retailer", "wrong", true);
        assertEquals("Invalid user id or password", message());
        signInAs("whitelabel", "pass123", true);
        assertEquals("Invalid Login", message());
        assertNull(shadowOf(login).peekNextStartedActivity().getComponent());
        // An empty token shows neither refused attempt saved a session.
        assertEquals("", Prefs.getToken());
    }
}
