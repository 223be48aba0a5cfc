/*
 * Checks what the started bridge reports: the push token in the init request, role and tutorial
 * reports on their own paths, the tracker start-up and the one-time install report, rewarded ads,
 * language texts and lifecycle calls. Each test starts through Sdk.start, then reads engine
 * messages and server requests. request returns the first request for a path, located with the
 * session's buildPath.
 */
package com.zalvirex.cathotel;

import android.app.Activity;
import android.content.res.Configuration;

import com.app.cache.FloatingImageView;
import com.app.cache.OverlayManager;
import com.app.cache.PrefsStore;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.auth.AppsFlyerTracker;
import app.auth.FirebaseAnalyticsHelper;
import server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Role reports, analytics, ads, language and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
public class ReportsTest {
    private static String request(Sdk sdk, int path) {
        synchronized (GameServer.requests) {
            // Returns the first matching request, not the latest, and holds the list's lock while
            // scanning.
            for (String r : GameServer.requests) if (r.startsWith(sdk.session.buildPath(path) + " ")) return r;
        }
        return null;
    }

    @Test
    public void initReportsTheDevicePushToken() throws Exception {
        Sdk sdk = Sdk.start(true);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(sdk.waitFor(() -> request(sdk, 12) != null));
        // The init request on path 12 must carry the token under the key name of entry 101.
        assertTrue(request(sdk, 12).contains("\"" + sdk.session.getKeyNames().get(101) + "\":\"" + token + "\""));
    }

    @Test
    public void roleReportsGoToTheirOwnPaths() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.createRole("1,S1,r9,Ann,x,0,");
        sdk.bridge.roleLogin("1,S1,r9,Ann,12,0,5");
        sdk.bridge.roleUpgrade("1,S1,r9,Ann,13,0,5");
        // Each report answers the engine at once with its success event, before its server request
        // is seen.
        for (String e : new String[] {"OnCreateRoleSuccess", "OnRoleLoginSuccess", "OnRoleUpgradeSuccess"}) assertEquals(e, 1, sdk.count(e));
        assertTrue(sdk.waitFor(() -> sdk.requests(241) + sdk.requests(242) + sdk.requests(243) == 3));
        assertTrue("a level that is no number becomes 1", request(sdk, 241).contains("\"role_level\":\"1\""));
        assertTrue(request(sdk, 243).contains("\"role_level\":\"13\""));
        // Too few fields in the role string make the call fail, and an error event goes to the
        // engine.
        sdk.bridge.roleLogin("1,S1,r9");
        sdk.bridge.roleUpgrade("1,S1");
        assertTrue(sdk.await("OnRoleLoginError").contains("out of bounds"));
        assertEquals(1, sdk.count("OnRoleUpgradeError"));
    }

    @Test
    public void tutorialReportReachesServer() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.reportTutorialComplete("1", "intro");
        assertEquals(1, sdk.count("OnTutorialReportSuccess"));
        assertTrue(sdk.waitFor(() -> sdk.requests(244) == 1));
        assertTrue(request(sdk, 244).contains("intro"));
    }

    @Test
    public void trackersStartAndInstallReportGoesOnce() throws Exception {
        Sdk sdk = Sdk.start(true);
        assertNotNull(FirebaseAnalyticsHelper.Companion.getInstance().analytics);
        assertNotNull(AppsFlyerTracker.Companion.getInstance().getApplication());
        // The install report sets entry 14 to "true" and entry 15 to "organic".
        assertTrue(sdk.waitFor(() -> "true".equals(PrefsStore.getInstance().getString(sdk.session.getKeyNames().get(14)))));
        assertEquals("organic", PrefsStore.getInstance().getString(sdk.session.getKeyNames().get(15)));
        assertEquals(1, sdk.requests(237));
        // Sdk.start does not clear the preferences, so the stored flag survives, and the second
        // start sends no install request.
        Sdk again = Sdk.start(true);
        again.pause(300);
        assertEquals(0, again.requests(237));
    }

    @Test
    public void rewardedAdPlaysThroughTheAdNetworkUntilItHasNoFill() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.showRewardedAd();
        sdk.await("OnAdClosed");
        assertTrue(sdk.messages(), sdk.messages().contains("OnAdOpened ; OnAdRewarded ; OnAdClosed ; "));
        sdk.bridge.checkAdAvailability();
        assertEquals("true", sdk.await("OnAdAvailabilityCheck"));
        // The finally block clears the property even when an assertion fails, so later tests keep
        // their ad fill.
        System.setProperty("ads.fill", "false");
        try {
            sdk.bridge.showRewardedAd();
            assertTrue("the loaded ad plays, no next one loads", sdk.waitFor(() -> sdk.count("OnAdClosed") == 2));
            sdk.bridge.showRewardedAd();
            assertEquals("no ad to show", sdk.await("OnAdShowFailed"));
        } finally {
            System.clearProperty("ads.fill");
        }
    }

    @Test
    public void languageSwitchLoadsItsTextsAndRebuildsDialogs() throws Exception {
        Sdk sdk = Sdk.start(true);
        String english = sdk.text("1");
        sdk.bridge.setLanguage("zh_CN");
        String chinese = sdk.text("1");
        assertFalse(english.equals(chinese));
        sdk.bridge.login();
        assertTrue(sdk.waitFor(() -> sdk.showing(chinese)));
        // "xx" has no text folder, so the texts go back to those of the default language.
        sdk.bridge.setLanguage("xx");
        assertEquals("a language without a folder gets the default", english, sdk.text("1"));
    }

    @Test
    public void lifecycleReachesTheSdk() throws Exception {
        Sdk sdk = Sdk.start(true);
        GuestLoginTest.firstGuestLogin(sdk);
        assertTrue(sdk.waitFor(() -> OverlayManager.getInstance().getOverlayView() != null));
        FloatingImageView icon = OverlayManager.getInstance().getOverlayView();
        // 5000 is set first so the wait can only pass once the configuration change has measured
        // the width again from the content view.
        icon.setScreenWidth(5000);
        sdk.bridge.onConfigurationChanged(new Configuration(sdk.bridge.getResources().getConfiguration()));
        assertTrue(sdk.waitFor(() -> icon.getScreenWidth() == OverlayManager.getInstance().getContentView().getWidth()));
        sdk.bridge.onResume();
        sdk.session.setLoggingIn(true);
        // Login is marked in progress, then this request code comes back cancelled with no data
        // intent, which must end the attempt.
        sdk.bridge.onActivityResult(524163, Activity.RESULT_CANCELED, null);
        assertTrue("a cancelled LINE login ends the attempt", sdk.waitFor(() -> !sdk.session.getLoggingIn()));
    }
}
