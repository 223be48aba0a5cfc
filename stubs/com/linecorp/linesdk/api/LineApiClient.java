// Stand-in for the LINE SDK's com.linecorp.linesdk.api.LineApiClient. It keeps the access token that the
// login stand-in (LineAuthenticationActivity) stored for the channel, and derives the profile from it.
package com.linecorp.linesdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClient {
    private final SharedPreferences store;

    LineApiClient(Context context, String channelId) {
        store = LineLoginApi.tokenStore(context, channelId);
    }

    private String token() {
        return store.getString(LineLoginApi.TOKEN, null);
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        String token = token();
        return token == null ? LineApiResponse.createAsError() : LineApiResponse.createAsSuccess(new LineAccessToken(token));
    }

    public LineApiResponse<LineAccessToken> verifyToken() {
        return getCurrentAccessToken();
    }

    /** The token is "<account>.<nonce>": the user id and name come from its account part. */
    public LineApiResponse<LineProfile> getProfile() {
        String token = token();
        if (token == null) {
            return LineApiResponse.createAsError();
        }
        String account = token.substring(0, token.indexOf('.'));
        return LineApiResponse.createAsSuccess(new LineProfile("U" + account, "LINE " + account.substring(0, 6)));
    }

    public LineApiResponse<?> logout() {
        boolean held = token() != null;
        store.edit().remove(LineLoginApi.TOKEN).apply();
        return held ? LineApiResponse.createAsSuccess(null) : LineApiResponse.createAsError();
    }
}
