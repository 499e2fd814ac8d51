/*
 * Runs Google Play Games sign-in on the UI thread and reports a single JSON result to a Unity game
 * object. Three asynchronous steps are chained, each started from the previous one's completion
 * listener: sign-in, then fetching the current player, then requesting a server-side access code.
 * Any failed step stops the chain and reports at once. All callbacks and the outer catch share one
 * per-call flag, so Unity receives at most one message per request, tagged with the caller's
 * requestId.
 */
package com.talteno.foodtruck;

import android.app.Activity;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Native Play Games sign-in helper that reports the result to Unity. */
public final class NativeAccountSignIn {
  private NativeAccountSignIn() {}

  public static void signIn(
      final Activity activity,
      final String serverClientId,
      final String requestId,
      final String gameObjectName) {
    // One flag per call, shared by every callback and the catch block; whichever send runs first
    // claims it.
    final AtomicBoolean done = new AtomicBoolean(false);
    activity.runOnUiThread(
        () -> {
          try {
            // The SDK is initialized before any Play Games client is obtained on the next line.
            PlayGamesSdk.initialize(activity);
            PlayGames.getGamesSignInClient(activity)
                .signIn()
                .addOnCompleteListener(
                    signInTask -> {
                      // A failed task, a null result or an unauthenticated result are all reported
                      // as "cancelled", not "failed".
                      if (!signInTask.isSuccessful()
                          || signInTask.getResult() == null
                          || !signInTask.getResult().isAuthenticated()) {
                        send(done, requestId, gameObjectName, "cancelled", null, null);
                        return;
                      }
                      PlayGames.getPlayersClient(activity)
                          .getCurrentPlayer()
                          .addOnCompleteListener(
                              playerTask -> {
                                if (!playerTask.isSuccessful() || playerTask.getResult() == null) {
                                  send(done, requestId, gameObjectName, "failed", null, null);
                                  return;
                                }
                                // The player id becomes the "subject" field of a success payload.
                                String subject = playerTask.getResult().getPlayerId();
                                PlayGames.getGamesSignInClient(activity)
                                    .requestServerSideAccess(serverClientId, false)
                                    .addOnCompleteListener(
                                        tokenTask -> {
                                          // An empty or null server access result counts as
                                          // failure, so "success" always carries both subject and
                                          // token.
                                          if (tokenTask.isSuccessful()
                                              && tokenTask.getResult() != null
                                              && !tokenTask.getResult().isEmpty()) {
                                            send(
                                                done,
                                                requestId,
                                                gameObjectName,
                                                "success",
                                                subject,
                                                tokenTask.getResult());
                                          } else {
                                            send(done, requestId, gameObjectName, "failed", null, null);
                                          }
                                        });
                              });
                    });
          } catch (Exception exception) {
            // Only catches exceptions thrown while setting up the chain on the UI thread, not
            // those raised later inside the listeners.
            send(done, requestId, gameObjectName, "failed", null, null);
          }
        });
  }

  private static void send(
      AtomicBoolean done,
      String requestId,
      String gameObjectName,
      String status,
      String subject,
      String token) {
    // compareAndSet lets exactly one caller through, even if several paths reach here.
    if (!done.compareAndSet(false, true)) {
      return;
    }
    try {
      // For example, a cancelled request with id r1 yields
      // {"requestId":"r1","status":"cancelled"}; subject and token are added only when non-null.
      JSONObject payload = new JSONObject().put("requestId", requestId).put("status", status);
      if (subject != null) {
        payload.put("subject", subject);
      }
      if (token != null) {
        payload.put("token", token);
      }
      // Any exception from building or sending is swallowed after the flag is set, so a failed
      // delivery is never retried.
      UnityPlayer.UnitySendMessage(gameObjectName, "OnCredentialResult", payload.toString());
    } catch (Exception ignored) {}
  }
}
