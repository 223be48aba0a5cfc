/*
 * Drives the guest login flows under Robolectric: each test starts the bridge activity through
 * Sdk.start, taps views found by their numbered UI texts, and checks the messages sent to the
 * engine, the stored preferences and the server request counts. firstGuestLogin is the shared path
 * to a logged-in guest that other tests build on, and it returns the OnLoginSuccess data as JSON.
 * Server behaviour is switched through the server.popup and server.refuse system properties, which
 * settingsOff clears after every test.
 */
package com.zalvirex.cathotel;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.app.cache.AssetDecryptor;
import com.app.cache.FloatingImageView;
import com.app.cache.OverlayManager;
import com.app.cache.PrefsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.dialog.DialogHelper;
import app.dialog.LoadingDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Guest login, login completion, logout and the float button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
public class GuestLoginTest {
    @After
    public void settingsOff() {
        // System properties are JVM-wide, so a value left set here would still be in force for
        // whichever test runs next in the same process.
        System.clearProperty("server.popup");
        System.clearProperty("server.refuse");
    }

    /** First guest login: agreement, registration, guest card, next. */
    static JSONObject firstGuestLogin(Sdk sdk) throws Exception {
        // Each tap waits up to 5 s for its text to appear, so the four taps follow the dialogs as
        // they open one after another.
        sdk.bridge.login();
        sdk.tap(sdk.text("5"));
        sdk.tap(sdk.text("7"));
        sdk.tap(sdk.text("12"));
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.text("17"))));
        // The account entry is read while the card showing text 17 is up, before the final tap, so
        // the assertion below proves registration stored it before login completed.
        String account = PrefsStore.getInstance().getString(sdk.session.getKeyNames().get(42));
        sdk.tap(sdk.text("17"));
        // await returns the data of the latest OnLoginSuccess message, which is parsed here as the
        // login result.
        JSONObject login = new JSONObject(sdk.await("OnLoginSuccess"));
        assertNotNull(account);
        return login;
    }

    private static View floatButton() {
        FloatingImageView view = OverlayManager.getInstance().getOverlayView();
        // Returns null both when there is no overlay view and when it exists but is hidden, so one
        // check serves both waiting for the button and asserting it is gone.
        return view != null && view.getVisibility() == View.VISIBLE ? view : null;
    }

    @Test
    public void firstLoginRegistersGuestShowsCardAndFinishes() throws Exception {
        Sdk sdk = Sdk.start(true);
        JSONObject login = firstGuestLogin(sdk);
        assertEquals(sdk.session.getGameData().getJSONObject("userentity").getString("openid"), login.getString("openid"));
        // Only the length of sign is checked, which must be 32 characters.
        assertEquals(32, login.getString("sign").length());
        assertFalse(login.getString("timestamp").isEmpty());
        assertTrue(sdk.waitFor(() -> floatButton() != null));
        DialogHelper.Companion.getInstance().showLoading(sdk.bridge);
        DialogHelper.Companion.getInstance().dismissLoading(sdk.bridge);
        // The dialog is private, so reflection reads it after the show/dismiss pair to confirm its
        // dots animator has stopped.
        Field loading = DialogHelper.class.getDeclaredField("loadingDialog");
        loading.setAccessible(true);
        assertFalse("the dismissed loading dialog stops animating", ((LoadingDialog) loading.get(DialogHelper.Companion.getInstance())).getDotsAnimator().isStarted());
        // The request log is cleared in Sdk.start, so this count covers only this login.
        assertEquals(1, sdk.requests(233));
        assertEquals("guest", PrefsStore.getInstance().getString(sdk.session.getKeyNames().get(39)));
    }

    @Test
    public void savedCredentialsLogInStraightAway() throws Exception {
        Sdk sdk = Sdk.start(true);
        String first = firstGuestLogin(sdk).getString("openid");
        // The same session logs in again. Entry 42 still holds the saved account, so text 64
        // appears in place of the registration step.
        sdk.bridge.logout();
        sdk.bridge.login();
        sdk.tap(sdk.text("5"));
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.text("64"))));
        sdk.tap(sdk.text("7"));
        assertTrue(sdk.waitFor(() -> sdk.count("OnLoginSuccess") == 2));
        assertEquals(first, new JSONObject(sdk.await("OnLoginSuccess")).getString("openid"));
        // Still one request to path 233: the login from saved credentials sent no new request
        // there.
        assertEquals(1, sdk.requests(233));
    }

    @Test
    public void refusedSavedCredentialsLogNobodyIn() throws Exception {
        Sdk sdk = Sdk.start(true);
        // Seeds entries 42 and 43 with credentials the server rejects, so the saved-credential
        // path runs and must fail.
        PrefsStore.getInstance().putString(sdk.session.getKeyNames().get(42), "g1");
        PrefsStore.getInstance().putString(sdk.session.getKeyNames().get(43), "wrong");
        sdk.bridge.login();
        sdk.tap(sdk.text("5"));
        sdk.tap(sdk.text("7"));
        assertTrue(sdk.await("OnLoginFailed").contains("wrong account or password"));
        assertFalse(sdk.session.isLoggedIn());
        assertEquals(0, sdk.count("OnLoginSuccess"));
    }

    @Test
    public void popupAskedByServerShowsBeforeLoginFinishes() throws Exception {
        // Set before Sdk.start so the popup setting is already in force during init and login.
        System.setProperty("server.popup", "1");
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("5"));
        sdk.tap(sdk.text("7"));
        sdk.tap(sdk.text("12"));
        // Passes either when the guest card shows or when no login success has been sent yet.
        // Either way login must not finish before the popup is answered.
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.text("17"))) || sdk.count("OnLoginSuccess") == 0);
        WebView page = sdk.waitFor(() -> webView(EngineStandIn.topWindow()) != null) ? webView(EngineStandIn.topWindow()) : null;
        assertNotNull("popup page", page);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("web/popup"));
        assertEquals(0, sdk.count("OnLoginSuccess"));
        // The page's JavaScript interface is registered under the name "sdk", and its class is not
        // visible here, so post(int, String) is looked up and called by reflection.
        Object js = shadowOf(page).getJavascriptInterface("sdk");
        Method post = js.getClass().getMethod("post", int.class, String.class);
        post.invoke(js, 1, "");
        sdk.tap(sdk.text("17"));
        sdk.await("OnLoginSuccess");
    }

    private static WebView webView(View v) {
        // Walks every view collected under v and returns the first WebView, or null if there is
        // none.
        for (View view : EngineStandIn.views(v, new java.util.ArrayList<>())) if (view instanceof WebView) return (WebView) view;
        return null;
    }

    @Test
    public void logoutClearsSessionHidesFloatAndAllowsLoginAgain() throws Exception {
        Sdk sdk = Sdk.start(true);
        firstGuestLogin(sdk);
        sdk.bridge.logout();
        // The short pause lets the posted logout callbacks run before they are counted.
        sdk.pause(100);
        assertEquals("bridge and login's logout callback", 2, sdk.count("OnLogout"));
        assertNull(sdk.session.getGameData());
        assertTrue(sdk.session.getGuestMap().isEmpty());
        assertNull(floatButton());
        sdk.bridge.login();
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.text("5"))));
    }

    @Test
    public void floatButtonOpensAccountCentreAndKeepsItsPlace() throws Exception {
        Sdk sdk = Sdk.start(true);
        String key = AssetDecryptor.INSTANCE.getAesKey();
        AssetDecryptor.INSTANCE.setAesKey("");
        assertNull("no key, no picture", AssetDecryptor.INSTANCE.cacheAsset(sdk.bridge, "1"));
        AssetDecryptor.INSTANCE.setAesKey(key);
        firstGuestLogin(sdk);
        assertTrue(sdk.waitFor(() -> floatButton() != null));
        assertTrue("the icon is decrypted once the key is right", AssetDecryptor.INSTANCE.cacheAsset(sdk.bridge, "1").length() > 0);
        View button = floatButton();
        // Down at (10,10) and up at (12,11) moves only 2 and 1 px, so the button takes it as a tap
        // and opens the account centre.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 12, 11);
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.session.getGuestMap().get(sdk.session.getKeyNames().get(66)).toString())));
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // A move to (300,400) makes this gesture a drag. On release the button snaps to an edge:
        // with a screen width of 1080 and a width of 150, leftMargin ends as 0 or 930.
        touch(button, MotionEvent.ACTION_MOVE, 300, 400);
        touch(button, MotionEvent.ACTION_UP, 300, 400);
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertTrue("snapped to an edge", at.leftMargin == 0 || at.leftMargin == ((FloatingImageView) button).getScreenWidth() - at.width);
        // The snapped position is saved as "[left,top]" under entry 27.
        assertEquals("[" + at.leftMargin + "," + at.topMargin + "]", PrefsStore.getInstance().getString(sdk.session.getKeyNames().get(27)));
    }

    @Test
    public void loginBeforeInitConfigWaitsForIt() throws Exception {
        // Path 231 is refused from the start, and start(false) does not wait for the config. Login
        // therefore stays pending until the property is cleared and the config arrives.
        System.setProperty("server.refuse", "231");
        Sdk sdk = Sdk.start(false);
        sdk.bridge.login();
        sdk.pause(300);
        assertFalse(sdk.showing(sdk.text("5")));
        System.clearProperty("server.refuse");
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.text("5"))));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and metaState is 0. The event goes straight to
        // onTouchEvent, not through view dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        e.setLocation(x, y);
        v.onTouchEvent(e);
    }
}
