/*
 * Sets up the harness for the app's Robolectric tests. One ApiStandIn server runs for the whole
 * class. Before each test the IO scheduler becomes synchronous, a fixed device id is set and both
 * server URLs are stored in Prefs. Subclasses then sign in, start activities, click views and
 * inspect the next screen or the latest dialog; each helper runs idle so queued main-thread work
 * finishes first.
 */
package com.jj.recharge;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.jj.recharge.stub.ApiStandIn;
import com.jj.recharge.utils.Prefs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the API stand-in: the JVM's proxy setting sends the app's own URLs to it.
 * Requests run at once on the calling thread; answers come back through the main looper (idle()).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by all tests of a class; started before the first and stopped after the last.
     */
    protected static ApiStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The port the server actually uses is read back through port().
        standIn = ApiStandIn.start(0);
        // These properties apply only to plain http URLs, which is why the stored URLs use http;
        // they must be set before the first request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void setUpApp() {
        // trampoline runs work on the calling thread. Results still hop to the main thread, which
        // is why the helpers call idle.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Fixes ANDROID_ID, so Prefs.getDeviceId returns the same value in every test.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // ApiClient reads the URL on each call, so setting it here takes effect for the whole
        // test.
        Prefs.setServiceUrl("http://api.example/Android-Service.asmx");
        Prefs.setBbpsUrl("http://api.example/Android-Service-BBPS.asmx");
    }

    @After
    public void resetRx() {
        // Clears the scheduler override so it does not leak into later tests.
        RxJavaPlugins.reset();
    }

    /** Signs "retailer" in at the stand-in and stores the session as sign-in does. */
    protected static void signIn() {
        // Uses the same keys Prefs reads. The token comes from openSession, so the server accepts
        // it for this user.
        Prefs.getPreferences().edit()
                .putBoolean("is_user_login_to_classified", true)
                .putString("USERNAME", "retailer")
                .putString("MEMBER_ID", "RT1001")
                .putString("MOBILE", "9876543210")
                .putString("ROLE", "RT")
                .putString("SECURITY_TOKEN", standIn.openSession("retailer"))
                .apply();
        // Stored through Prefs because the password key is written by savePassword.
        Prefs.savePassword("pass123");
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before any answers
        // are processed.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Starts the activity with a plain intent for its own class.
     */
    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(ApplicationProvider.getApplicationContext(), type));
    }

    /**
     * Runs everything queued on the main looper, including answers posted back from requests.
     */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void click(View view) {
        // Runs the click, then lets its results settle.
        view.performClick();
        idle();
    }

    /** The screen the activity opened last, as its class name. */
    protected static String nextScreen(Activity activity) {
        // Robolectric removes the intent it returns, so a second call reports the next started
        // screen, or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * The most recently created dialog, whether or not it is still showing.
     */
    protected static android.app.Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
