package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;

/** Test helper: a LINE client whose token verifies but whose profile request fails, as on a dropped network. */
public class NoProfileClient extends LineApiClient {
    public NoProfileClient(Context context, String channelId) {
        super(context, channelId);
    }

    @Override
    public LineApiResponse<LineProfile> getProfile() {
        return LineApiResponse.createAsError();
    }
}
