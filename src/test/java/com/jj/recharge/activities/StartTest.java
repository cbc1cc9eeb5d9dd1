/*
 * Starts SplashActivity against the local API server and checks where each start leads. A first
 * start fetches and stores the configuration and colours, and a start with a session checks it
 * before MainActivity. A refused session, an empty device id or an unreachable server ends in a
 * dialog saying the app is disabled, and its button finishes the activity.
 */
package com.jj.recharge.activities;

import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.jj.recharge.AppTest;
import com.jj.recharge.utils.AppUtils;
import com.jj.recharge.utils.Prefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void firstStartFetchesTheConfigurationThenOpensSignIn() {
        SplashActivity splash = start(SplashActivity.class);
        // The first start relaunches SplashActivity once the configuration is stored; only the
        // next start moves on to LoginActivity.
        assertEquals(SplashActivity.class.getName(), nextScreen(splash));
        assertEquals("JJ Recharge", AppUtils.getConfiguration().getCompanyName());
        // The server sends the colour without a leading #, so the app adds it before storing.
        assertEquals("#1E88E5", Prefs.getBodyColor());
        assertEquals("#FFFFFF", Prefs.getTextColor());

        SplashActivity again = start(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), nextScreen(again));
    }

    @Test
    public void signedInStartChecksTheSessionThenOpensMain() {
        signIn();
        SplashActivity splash = start(SplashActivity.class);
        assertEquals("Retailer", splash.userRole);
        assertEquals(SplashActivity.class.getName(), nextScreen(splash));
        assertEquals(MainActivity.class.getName(), nextScreen(start(SplashActivity.class)));
    }

    @Test
    public void signedInStartShowsTheAppDisabledWhenRefusedOrUnreachable() {
        signIn();
        // Dropping every session makes the session check answer IsAppOut true.
        standIn.expireSessions();
        assertDisabled();
        signIn();
        assertDisabledWhenUnreachable();
    }

    @Test
    public void firstStartWithoutAConfigurationShowsTheAppDisabled() {
        // With an empty ANDROID_ID the configuration request carries no device id, which the
        // server answers with Status 0.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID, "");
        assertDisabled();
        assertDisabledWhenUnreachable();
    }

    private static void assertDisabledWhenUnreachable() {
        // The app reaches the server through the HTTP proxy settings, so port 1 makes each request
        // fail to connect. The old port is put back in finally even when the assertion fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            assertDisabled();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    private static void assertDisabled() {
        SplashActivity splash = start(SplashActivity.class);
        // The disabled state means no next screen and a dialog whose message contains disabled;
        // its positive button must finish the splash activity.
        assertNull(nextScreen(splash));
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("disabled"));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(splash.isFinishing());
    }
}
