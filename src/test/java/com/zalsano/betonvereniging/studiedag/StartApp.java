package com.zalsano.betonvereniging.studiedag;

import android.support.v4.view.ViewPager;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.SplashActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, run by the README's start command (not a test): the server stand-in on the
 * event data file, then the app in Robolectric from CoreApplication and SplashActivity through each
 * screen it starts itself until the home screen, printing every screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        // Before the app loads: the configuration URL points at the server stand-in.
        AppDriver.startServer();
        System.out.println("server stand-in at " + AppDriver.server.baseUrl() + "; studiedag.config_url=" + AppDriver.server.configUrl());
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void start() {
        SplashActivity splash = AppDriver.startSplash();
        System.out.println("screen: " + AppDriver.describe(splash));
        final MainActivity main = AppDriver.follow(splash, MainActivity.class).get();
        AppDriver.runUntil("the home screen's modules", () -> ((ViewPager) main.findViewById(R.id.buttons_container)).getChildCount() > 0
                && !AppDriver.texts(main).isEmpty());
        System.out.println("screen: " + AppDriver.describe(main));
    }
}
