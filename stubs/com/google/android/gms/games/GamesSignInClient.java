/*
 * Stand-in for Play Games' sign-in client (a sign-in service, not rebuilt here). signIn is
 * authenticated only when the device holds a Google account. requestServerSideAccess fails for an
 * empty server client id and otherwise answers a fresh random one-time code.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    private final Context context;

    GamesSignInClient(Context context) {
        this.context = context;
    }

    public Task<AuthenticationResult> signIn() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.googleAccount(context) != null));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (TextUtils.isEmpty(serverClientId)) {
            return Tasks.forException(new IllegalArgumentException("serverClientId is empty"));
        }
        return Tasks.forResult(UUID.randomUUID().toString());
    }
}
