// Stand-in for the game engine (Unity): runs the app under Robolectric (the Application, then UnityKotBridge)
// with the server stand-in up, calls the bridge methods it is given and prints each UnitySendMessage.
// Steps (-Dcalls="a;b" or one per line in -Dcalls.file): <bridge method> [arg], tap <text>,
// type <label>=<value>, wait <ms>, float (taps the float icon), page <code> [text] (the web page's script),
// shot <file.png>, screen. Google and Facebook sign-in answer for the device's accounts (-Dfacebook.cancel=true
// cancels Facebook's login page).
package com.zalvirex.cathotel;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.PaymentManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import device.GoogleAccountService;
import server.GameServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineStandIn {

    /** The game's Application, started as Android starts it: server address set, manifest providers first. */
    public static class App extends CatHotelApplication {
        @Override
        public void onCreate() {
            System.setProperty("sdk.server", "http://127.0.0.1:" + GameServer.start() + "/");
            try {
                ProviderInfo[] providers = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
                for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                    ((ContentProvider) Class.forName(info.name).getConstructor().newInstance()).attachInfo(this, info);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Robolectric's framework credential service never answers: without it the credentials library
            // answers as on a device that has neither that service nor Play services.
            ShadowServiceManager.setServiceAvailability(CREDENTIAL_SERVICE, false);
            // As on Android, unbinding does not report the service disconnected (billing unbinds on each connect).
            shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
            // The Play billing service stand-in, in place of the client PaymentManager would build.
            app.auth.PaymentManager billing = app.auth.PaymentManager.Companion.getInstance();
            billing.setBillingClient(new com.android.billingclient.api.PlayBillingService(billing.getPurchaseListener()));
            super.onCreate();
        }
    }

    private UnityKotBridge bridge;
    private int sent;
    private int toasts;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls.file");
        List<String> steps = file != null ? Files.readAllLines(Paths.get(file))
                : Arrays.asList(System.getProperty("calls", "").split(";"));
        try {
            bridge = Robolectric.buildActivity(UnityKotBridge.class).setup().get();
            settle();
            for (int i = 0; ; i++) {
                // calls.follow: the file is read again as lines are added, until a line "end".
                while (i >= steps.size() && Boolean.getBoolean("calls.follow") && file != null && !steps.contains("end")) {
                    Thread.sleep(200);
                    settle();
                    steps = Files.readAllLines(Paths.get(file));
                }
                String step = i < steps.size() ? steps.get(i) : "end";
                if (step.trim().equals("end")) break;
                if (step.trim().isEmpty()) continue;
                System.out.println("> " + step.trim());
                try {
                    step(step.trim());
                } catch (Throwable e) {
                    Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
                    System.out.println("error: " + c + (c.getStackTrace().length > 0 ? " at " + c.getStackTrace()[0] : ""));
                }
                settle();
            }
        } finally {
            GameServer.stop();
        }
    }

    private void step(String step) throws Exception {
        int sp = step.indexOf(' ');
        String cmd = sp < 0 ? step : step.substring(0, sp), arg = sp < 0 ? "" : step.substring(sp + 1).trim();
        View top = topWindow();
        switch (cmd) {
            case "wait":
                long end = System.currentTimeMillis() + Long.parseLong(arg);
                while (System.currentTimeMillis() < end) {
                    settle();
                    Thread.sleep(20);
                }
                break;
            case "tap":
                View v = find(top, arg);
                if (v == null) throw new IllegalArgumentException("no view with text " + arg);
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                break;
            case "type":
                String label = arg.substring(0, arg.indexOf('='));
                EditText field = field(top, label);
                if (field == null) throw new IllegalArgumentException("no field " + label);
                field.setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "float":
                View icon = com.app.cache.OverlayManager.getInstance().getOverlayView();
                long t = android.os.SystemClock.uptimeMillis();
                icon.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                icon.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                break;
            case "shot":
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
                top.draw(new Canvas(bmp));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg);
                break;
            case "page":
                String[] command = arg.split(" ", 2);
                View web = views(top, new ArrayList<>()).stream().filter(w -> w instanceof WebView).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no web page"));
                page((WebView) web, Integer.parseInt(command[0]), command.length > 1 ? command[1] : "");
                break;
            case "screen":
                for (View view : views(top, new ArrayList<>())) {
                    if (view instanceof EditText) {
                        System.out.println("  [field " + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
                    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                        String text = ((TextView) view).getText().toString();
                        System.out.println("  " + (clickable(view) ? "[" + text + "]" : text));
                    }
                }
                break;
            default:
                for (Method m : UnityKotBridge.class.getMethods()) {
                    if (m.getName().equals(cmd) && (m.getParameterCount() == 0) == arg.isEmpty()) {
                        m.invoke(bridge, m.getParameterCount() < 2 ? (Object[]) (arg.isEmpty() ? new String[0] : new String[] {arg})
                                : (Object[]) arg.split(",", m.getParameterCount()));
                        return;
                    }
                }
                throw new IllegalArgumentException("no bridge method " + cmd);
        }
    }

    /**
     * Runs what is due on the main thread, puts the device's Google account service in place, answers the LINE
     * and Facebook login pages the app started, prints new messages.
     */
    private void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        googleAccounts(bridge);
        ShadowActivity shadow = shadowOf(bridge);
        Intent started;
        while ((started = shadow.getNextStartedActivity()) != null) {
            System.out.println("activity: " + started);
        }
        ShadowActivity.IntentForResult request;
        while ((request = shadow.getNextStartedActivityForResult()) != null) {
            if (request.intent.getComponent() != null && request.intent.getComponent().getClassName().equals(FacebookActivity.class.getName())) {
                facebookPage(bridge, request, Boolean.getBoolean("facebook.cancel"));
                ShadowLooper.idleMainLooper();
            }
            if (request.intent.getComponent() == null || !request.intent.getComponent().getClassName().startsWith("com.linecorp.")) continue;
            Activity login = Robolectric.buildActivity(Class.forName(request.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), request.intent).create().get();
            bridge.onActivityResult(request.requestCode, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        while (sent < UnityPlayer.messages.size()) {
            String[] m = UnityPlayer.messages.get(sent++);
            System.out.println("unity: " + m[1] + " " + m[2]);
        }
    }

    /** Puts the device's Google account service where PaymentManager keeps its credential manager, once it made its own. */
    static void googleAccounts(Activity activity) {
        PaymentManager payment = PaymentManager.Companion.getInstance();
        if (payment.getCredentialManager() != null && !(payment.getCredentialManager() instanceof GoogleAccountService)) {
            payment.setCredentialManager(new GoogleAccountService(activity));
        }
    }

    /**
     * Answers Facebook's login page as it answers for the device's Facebook account (an id made once per device):
     * a new access token for the permissions asked, or a cancel; the result goes to the bridge as Android hands it.
     */
    static void facebookPage(UnityKotBridge bridge, ShadowActivity.IntentForResult page, boolean cancel) {
        LoginClient.Request request = page.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        SharedPreferences device = bridge.getSharedPreferences("device.facebook.account", Activity.MODE_PRIVATE);
        if (!device.contains("id")) device.edit().putString("id", Long.toUnsignedString(UUID.randomUUID().getMostSignificantBits())).apply();
        String userId = device.getString("id", null);
        AccessToken token = new AccessToken(userId + "." + UUID.randomUUID().toString().replace("-", ""), request.getApplicationId(),
                userId, request.getPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        LoginClient.Result result = cancel ? LoginClient.Result.Companion.createCancelResult(request, null)
                : LoginClient.Result.Companion.createTokenResult(request, token);
        bridge.onActivityResult(page.requestCode, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, result));
    }

    /** What the page's script sends through the "sdk" interface of that web view, on a thread of its own. */
    static void page(WebView web, int code, String text) throws Exception {
        Object sdk = shadowOf(web).getJavascriptInterface("sdk");
        Method post = sdk.getClass().getMethod("post", int.class, String.class);
        FutureTask<Object> script = new FutureTask<>(() -> post.invoke(sdk, code, text));
        new Thread(script).start();
        script.get();
    }

    static View topWindow() {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        String[] names = wm.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = wm.getRootView(names[i]);
            if (root != null && root.isShown()) return root;
        }
        throw new IllegalStateException("no window");
    }

    static List<View> views(View v, List<View> out) {
        if (!v.isShown()) return out;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** The view showing exactly that text, else the first one whose text contains it. */
    static View find(View top, String text) {
        View part = null;
        for (View v : views(top, new ArrayList<>())) {
            String t = v instanceof TextView ? ((TextView) v).getText().toString() : "";
            if (t.equals(text)) return v;
            if (part == null && t.contains(text)) part = v;
        }
        return part;
    }

    /** The EditText whose hint matches the label, else the first one after a text matching it. */
    static EditText field(View top, String label) {
        EditText after = null;
        boolean afterLabel = false;
        for (View v : views(top, new ArrayList<>())) {
            if (v instanceof EditText) {
                CharSequence hint = ((EditText) v).getHint();
                if (hint != null && hint.toString().contains(label)) return (EditText) v;
                if (afterLabel && after == null) after = (EditText) v;
            } else if (v instanceof TextView && ((TextView) v).getText().toString().contains(label)) {
                afterLabel = true;
            }
        }
        return after;
    }

    /** A button: the view, or a parent holding no other text, takes clicks. */
    private static boolean clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) return true;
            if (views(p, new ArrayList<>()).stream().filter(t -> t instanceof TextView && ((TextView) t).length() > 0).count() > 1) return false;
        }
        return false;
    }
}
