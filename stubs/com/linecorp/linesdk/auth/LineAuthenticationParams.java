// Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineAuthenticationParams.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.util.ArrayList;
import java.util.List;

public class LineAuthenticationParams {
    public enum BotPrompt { normal, aggressive }

    /**
     * LineLoginApi reads these fields directly; the LINE SDK's class exposes them through
     * getScopes and getBotPrompt.
     */
    final List<Scope> scopes;
    final BotPrompt botPrompt;

    private LineAuthenticationParams(Builder builder) {
        scopes = builder.scopes;
        botPrompt = builder.botPrompt;
    }

    /**
     * Offers only scopes and botPrompt; the LINE SDK's builder also takes a nonce and a UI locale.
     */
    public static class Builder {
        private List<Scope> scopes = new ArrayList<>();
        private BotPrompt botPrompt;

        public Builder scopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder botPrompt(BotPrompt botPrompt) {
            this.botPrompt = botPrompt;
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams(this);
        }
    }
}
