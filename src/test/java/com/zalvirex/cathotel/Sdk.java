package com.zalvirex.cathotel;

import android.view.View;
import android.widget.EditText;

import com.sdk.core.LoginSession;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.GameServer;

import static org.junit.Assert.assertTrue;

/** Test helper: the app started as the engine starts it, and the steps a person takes on it. */
final class Sdk {
    final UnityKotBridge bridge;
    final LoginSession session = LoginSession.getInstance();

    private Sdk(UnityKotBridge bridge) {
        this.bridge = bridge;
    }

    /** Starts the bridge with the singletons of an earlier test dropped; waits for the init config if asked. */
    static Sdk start(boolean waitConfig) throws Exception {
        for (String c : new String[] {"app.dialog.DialogHelper", "com.app.cache.OverlayManager", "app.auth.PaymentManager"}) {
            Field f = Class.forName(c).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        LoginSession s = LoginSession.getInstance();
        s.clearSession();
        s.setLoggedOut(false);
        s.setInitialized(false);
        s.setUrlConfig(null);
        s.setServerConfig(null);
        s.setLoginCallback(null);
        UnityPlayer.messages.clear();
        synchronized (GameServer.requests) {
            GameServer.requests.clear();
        }
        Sdk sdk = new Sdk(Robolectric.buildActivity(UnityKotBridge.class).setup().get());
        if (waitConfig) sdk.waitFor(() -> s.getUrlConfig() != null);
        return sdk;
    }

    /** Runs the main looper until the condition holds (5 s at most), with replies arriving meanwhile. */
    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    void pause(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The UI text with that number in the current language. */
    String text(String n) {
        return session.getUserInfo().get(n);
    }

    boolean showing(String text) {
        try {
            return EngineStandIn.find(EngineStandIn.topWindow(), text) != null;
        } catch (IllegalStateException noWindow) {
            return false;
        }
    }

    void tap(String text) throws InterruptedException {
        assertTrue("no view showing " + text, waitFor(() -> showing(text)));
        View v = EngineStandIn.find(EngineStandIn.topWindow(), text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    void type(String label, String value) {
        EditText field = EngineStandIn.field(EngineStandIn.topWindow(), label);
        field.setText(value);
    }

    int count(String event) {
        int n = 0;
        for (String[] m : UnityPlayer.messages) if (m[1].equals(event)) n++;
        return n;
    }

    /** The data of the latest message of that event, waited for. */
    String await(String event) throws InterruptedException {
        assertTrue("no " + event + " in " + messages(), waitFor(() -> count(event) > 0));
        String data = null;
        for (String[] m : UnityPlayer.messages) if (m[1].equals(event)) data = m[2];
        return data;
    }

    String messages() {
        StringBuilder sb = new StringBuilder();
        for (String[] m : UnityPlayer.messages) sb.append(m[1]).append(' ').append(m[2]).append("; ");
        return sb.toString();
    }

    /** How many requests reached the server at the path of that key-table entry. */
    int requests(int path) {
        String prefix = session.buildPath(path) + " ";
        int n = 0;
        synchronized (GameServer.requests) {
            for (String r : GameServer.requests) if (r.startsWith(prefix)) n++;
        }
        return n;
    }
}
