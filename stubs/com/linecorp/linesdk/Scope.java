// Stand-in for the LINE SDK's com.linecorp.linesdk.Scope (the LINE SDK is not served here).
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    public final String code;

    public Scope(String code) {
        this.code = code;
    }
}
