// Stand-in for the LINE SDK's login screen (the LINE app / web login), which cannot run here. It signs in
// this device's LINE account (an id made once per device), stores a new access token for the channel and
// returns RESULT_OK with the token.
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class LineAuthenticationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channelId = getIntent().getStringExtra(LineLoginApi.CHANNEL_ID);
        if (channelId == null || channelId.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        SharedPreferences device = getSharedPreferences("com.linecorp.linesdk.account", MODE_PRIVATE);
        String account = device.getString("id", null);
        if (account == null) {
            account = UUID.randomUUID().toString().replace("-", "");
            device.edit().putString("id", account).apply();
        }
        String token = account + "." + UUID.randomUUID().toString().replace("-", "");
        LineLoginApi.tokenStore(this, channelId).edit().putString(LineLoginApi.TOKEN, token).apply();
        setResult(RESULT_OK, new Intent().putExtra(LineLoginApi.TOKEN, token));
        finish();
    }
}
