// Stand-in for the rewarded-video ad network behind the mediation library, which these machines cannot reach:
// Robolectric shadows (listed in robolectric.properties' shadows) of LevelPlay.init and of the IronSource
// statics the project calls; the rest of the library is the real one. An init with an app key succeeds and
// the network then loads a rewarded video when none is loaded, unless the setting ads.fill is false (it has
// no ad to give). A show plays the loaded video (impression, opened, rewarded, closed) and loads the next;
// with none loaded it fails.
// The network answers on the main looper, as it would from its own thread.
package device;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(IronSource.class)
public class AdNetwork {
    /** The placement a show without a placement name plays, and its reward. */
    private static final String PLACEMENT = "default", REWARD = "reward";
    private static final double REVENUE = 0.01;

    private static LevelPlayRewardedVideoListener listener;
    private static final List<ImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    /** The rewarded video loaded and not yet shown, as its impression will read; null when none. */
    private static ImpressionData loaded;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void load() {
        loaded = "false".equals(System.getProperty("ads.fill")) ? null : new ImpressionData(new JSONObject(Map.of(
                ImpressionData.IMPRESSION_DATA_KEY_AUCTION_ID, UUID.randomUUID().toString(),
                ImpressionData.IMPRESSION_DATA_KEY_AD_UNIT, "rewarded_video",
                ImpressionData.IMPRESSION_DATA_KEY_AD_NETWORK, "device",
                ImpressionData.IMPRESSION_DATA_KEY_INSTANCE_NAME, "device",
                ImpressionData.IMPRESSION_DATA_KEY_PLACEMENT, PLACEMENT,
                ImpressionData.IMPRESSION_DATA_KEY_REVENUE, REVENUE)));
        if (loaded != null) listener.onAdAvailable(new AdInfo(loaded));
        else listener.onAdUnavailable();
    }

    @Implements(LevelPlay.class)
    public static class Init {
        @Implementation
        public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener l) {
            post(() -> {
                if (request.getAppKey() == null || request.getAppKey().isEmpty()) {
                    l.onInitFailed(new LevelPlayInitError(IronSourceError.ERROR_CODE_KEY_NOT_SET, "no app key"));
                    return;
                }
                l.onInitSuccess(new LevelPlayConfiguration(false));
                if (loaded == null) load();
            });
        }
    }

    @Implementation
    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener l) {
        listener = l;
    }

    @Implementation
    public static void addImpressionDataListener(ImpressionDataListener l) {
        impressionListeners.add(l);
    }

    @Implementation
    public static boolean isRewardedVideoAvailable() {
        return loaded != null;
    }

    @Implementation
    public static void showRewardedVideo() {
        post(() -> {
            ImpressionData shown = loaded;
            if (shown == null) {
                listener.onAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "no ad to show"), null);
                return;
            }
            loaded = null;
            AdInfo info = new AdInfo(shown);
            for (ImpressionDataListener l : impressionListeners) l.onImpressionSuccess(shown);
            listener.onAdOpened(info);
            listener.onAdRewarded(new Placement(0, PLACEMENT, true, REWARD, 1, null), info);
            listener.onAdClosed(info);
            load();
        });
    }

    // What only tunes the library on a device (its log, test settings, network watch, activity lifecycle)
    // changes nothing in the network's answers here.
    @Implementation
    public static void setLogListener(LogListener l) {
    }

    @Implementation
    public static void setMetaData(String key, String value) {
    }

    @Implementation
    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    @Implementation
    public static void onResume(Activity activity) {
    }

    @Implementation
    public static void onPause(Activity activity) {
    }
}
