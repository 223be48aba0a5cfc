// Stand-in for AppsFlyer's optional licence-verification add-on (not served here), which the
// AppsFlyer SDK links to. A licence check: it always refuses.
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("licence check refused"));
    }
}
