/*
 * Stand-in for the Play Games SDK entry point (a sign-in service, not rebuilt here). There is
 * nothing to set up: the stand-in reads the device's accounts when asked.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    public static void initialize(Context context) {}
}
