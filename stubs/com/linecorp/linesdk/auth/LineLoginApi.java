// Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginApi: the login intent opens the
// login stand-in LineAuthenticationActivity, which stores the access token where LineApiClient reads it.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

public class LineLoginApi {
    public static final String CHANNEL_ID = "channel_id";
    public static final String SCOPES = "scopes";
    public static final String TOKEN = "access_token";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.scopes) {
            scopes.add(scope.code);
        }
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra(CHANNEL_ID, channelId)
                .putStringArrayListExtra(SCOPES, scopes);
    }

    public static SharedPreferences tokenStore(Context context, String channelId) {
        return context.getSharedPreferences("com.linecorp.linesdk.accesstoken." + channelId, Context.MODE_PRIVATE);
    }
}
