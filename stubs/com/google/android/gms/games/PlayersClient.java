/*
 * Stand-in for Play Games' players client (a sign-in service, not rebuilt here). The current
 * player is the device's first Google account; with none, the task fails.
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final Context context;

    PlayersClient(Context context) {
        this.context = context;
    }

    public Task<Player> getCurrentPlayer() {
        Account account = PlayGames.googleAccount(context);
        if (account == null) {
            return Tasks.forException(new IllegalStateException("not signed in"));
        }
        return Tasks.forResult(new Player(account.name));
    }
}
