/*
 * Robolectric tests of start-up and SDK init, run through Sdk.start and the bridge activity. Some
 * tests set the system properties server.updateLink or server.refuse before starting. They then
 * check dialogs, request counts per id, the init callback count and whether the session's URL
 * config arrives.
 */
package com.zalvirex.cathotel;

import android.content.Intent;
import android.view.WindowInsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and SDK init (issue "Build, start and SDK init"). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
public class StartTest {
    /**
     * System properties live for the whole JVM, so both settings are cleared after each test to
     * keep them out of later tests.
     */
    @After
    public void settingsOff() {
        System.clearProperty("server.updateLink");
        System.clearProperty("server.refuse");
    }

    @Test
    public void startLoadsTablesChecksUpdateAndGetsInitConfig() throws Exception {
        Sdk sdk = Sdk.start(true);
        assertEquals(1, sdk.count("OnSDKInitSuccess"));
        // The key-name table must hold at least 513 names, and index 86 must be "data".
        assertTrue(sdk.session.getKeyNames().size() >= 513);
        assertEquals("data", sdk.session.getKeyNames().get(86));
        assertNotNull(sdk.text("1"));
        assertEquals(1, sdk.requests(230));
        assertTrue(sdk.showing(sdk.text("18")));
        Object bars = EngineStandIn.topWindow().getWindowInsetsController();
        // ANDing the requested visible types with systemBars gives 0 only when the top window
        // asked for every system bar to be hidden.
        assertEquals("a dialog hides the system bars from its first show", 0,
                (int) bars.getClass().getMethod("getRequestedVisibleTypes").invoke(bars) & WindowInsets.Type.systemBars());
        assertTrue(sdk.session.getUrlConfig().has(sdk.session.getKeyNames().get(166)));

        // A second initSDK call raises the init callback count from 1 to 2.
        sdk.bridge.initSDK();
        assertEquals(2, sdk.count("OnSDKInitSuccess"));
    }

    @Test
    public void downloadLinkShowsLinkDialogWhoseButtonOpensIt() throws Exception {
        System.setProperty("server.updateLink", "https://store.test/game");
        Sdk sdk = Sdk.start(false);
        assertTrue(sdk.waitFor(() -> sdk.showing("A new version is out")));
        sdk.tap(sdk.text("12"));
        Intent opened = shadowOf(sdk.bridge).getNextStartedActivity();
        assertEquals("https://store.test/game", opened.getDataString());
        // The pause gives start-up time to go on; the URL config staying null shows it stopped at
        // the link dialog.
        sdk.pause(300);
        assertNull("start-up stops at the link", sdk.session.getUrlConfig());

        System.setProperty("server.updateLink", "https://store.test/game2");
        // Re-running initActivity repeats the update check (request 230 a second time) and reads
        // the changed link.
        sdk.session.initActivity(sdk.bridge);
        assertTrue(sdk.waitFor(() -> sdk.requests(230) == 2));
        sdk.pause(300);
        sdk.tap(sdk.text("12"));
        assertEquals("a second check opens its own link", "https://store.test/game2", shadowOf(sdk.bridge).getNextStartedActivity().getDataString());
        System.setProperty("server.updateLink", "https://store.test/game3");
        // Setting up a new bridge activity runs a third check, and the link is opened from that
        // new activity.
        UnityKotBridge again = Robolectric.buildActivity(UnityKotBridge.class).setup().get();
        assertTrue(sdk.waitFor(() -> sdk.requests(230) == 3));
        sdk.pause(300);
        sdk.tap(sdk.text("12"));
        assertEquals("a new activity gets its own dialog", "https://store.test/game3", shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedUpdateCheckDismissesPermissionDialogAndStopsQuietly() throws Exception {
        System.setProperty("server.refuse", "230");
        Sdk sdk = Sdk.start(false);
        sdk.pause(500);
        // With request 230 refused, text "18" is no longer shown, no URL config arrives, yet init
        // success is still reported once.
        assertFalse(sdk.showing(sdk.text("18")));
        assertNull(sdk.session.getUrlConfig());
        assertEquals(1, sdk.count("OnSDKInitSuccess"));
    }

    @Test
    public void refusedInitConfigIsAskedAgain() throws Exception {
        System.setProperty("server.refuse", "231");
        Sdk sdk = Sdk.start(false);
        // A refused request 231 is sent again; after at least three tries the refusal is lifted
        // and a later try delivers the URL config.
        assertTrue(sdk.waitFor(() -> sdk.requests(231) >= 3));
        assertNull(sdk.session.getUrlConfig());
        System.clearProperty("server.refuse");
        assertTrue(sdk.waitFor(() -> sdk.session.getUrlConfig() != null));
    }
}
