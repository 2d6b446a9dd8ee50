/*
 * Immutable result of a sign-in: player id, display name and server auth code, set once in the
 * constructor and read through getters.
 */
package com.zalrovik.sdk.googlelogin;

public class GoogleAccountInfo {
    private final String playerId;
    private final String displayName;
    private final String serverAuthCode;

    public GoogleAccountInfo(String playerId, String displayName, String serverAuthCode) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    /**
     * The output shows "<set>" or "null" in place of the code, while the id and name appear as
     * they are.
     */
    @Override
    public String toString() {
        // the token is not printed
        return "GoogleAccountInfo{playerId=" + playerId + ", displayName=" + displayName
                + ", serverAuthCode=" + (serverAuthCode == null ? "null" : "<set>") + "}";
    }
}
