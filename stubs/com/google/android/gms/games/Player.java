/*
 * Stand-in for a Play Games player (a sign-in service, not rebuilt here): its id is the name of
 * the Google account it was made from.
 */
package com.google.android.gms.games;

public class Player {
    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
