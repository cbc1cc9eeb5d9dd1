package com.jj.recharge.activities;

import com.jj.recharge.AppTest;
import com.jj.recharge.utils.AppUtils;
import com.jj.recharge.utils.Prefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    @Test
    public void firstStartFetchesTheConfigurationThenOpensSignIn() {
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(SplashActivity.class.getName(), nextScreen(splash));
        assertEquals("JJ Recharge", AppUtils.getConfiguration().getCompanyName());
        assertEquals("#1E88E5", Prefs.getBodyColor());
        assertEquals("#FFFFFF", Prefs.getTextColor());

        SplashActivity again = start(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), nextScreen(again));
    }
}
