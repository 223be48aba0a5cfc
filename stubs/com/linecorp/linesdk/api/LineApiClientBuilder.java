// Stand-in for the LINE SDK's com.linecorp.linesdk.api.LineApiClientBuilder.
package com.linecorp.linesdk.api;

import android.content.Context;

public class LineApiClientBuilder {
    private final Context context;
    private final String channelId;

    /**
     * An empty channel id is accepted here, whereas the LINE SDK's builder throws
     * IllegalArgumentException for one.
     */
    public LineApiClientBuilder(Context context, String channelId) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
    }

    public LineApiClient build() {
        return new LineApiClient(context, channelId);
    }
}
