package com.sdk.core;

/** The token event sent to the server and the error reply read back. */
public class SdkErrorEvent {
    private String token;
    private String sn;
    private String authToken;
    private String trackInfo;
    private int error;

    public void setToken(String token) { this.token = token; }
    public void setSn(String sn) { this.sn = sn; }
    public void setAuthToken(String authToken) { this.authToken = authToken; }
    public void setTrackInfo(String trackInfo) { this.trackInfo = trackInfo; }
    public int getError() { return error; }
}
