/*
 * Runs the Play in-app review flow for Unity in two steps: prepare fetches a ReviewInfo and
 * reports "available" or "unavailable", then request launches the review with it and reports
 * "attempted", "unavailable" or "unknown". Sessions are kept by requestId in a map that is only
 * touched on the main thread, since every entry point posts to main. Each reply is JSON with
 * requestId, phase and status. release drops a prepared session that was never launched. At both
 * steps the stored activity must still be the current Unity activity, alive and focused.
 */
package com.quasalor.nativeui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class FoodTruckNativeReview {
    /**
     * Keyed by requestId; a second prepare with the same id replaces the entry, and the earlier
     * async result is then ignored.
     */
    private static final Map<String, Session> sessions =
        new HashMap<>();
    /**
     * Posting every step here keeps the map and the Session fields on one thread, even though
     * Unity calls in from its own thread.
     */
    private static final Handler main =
        new Handler(Looper.getMainLooper());

    private FoodTruckNativeReview() {}

    public static void prepare(
        String requestId, String receiver, String method
    ) {
        main.post(() -> {
            Activity activity = UnityPlayer.currentActivity;
            if (!usable(activity)) {
                send(
                    requestId, receiver, method,
                    "prepare", "unavailable");
                return;
            }
            Session session = new Session(
                requestId, receiver, method, activity);
            // Stored before the async call so its listener can check whether this session still
            // owns the key.
            sessions.put(requestId, session);
            try {
                session.manager =
                    ReviewManagerFactory.create(activity);
                session.manager.requestReviewFlow()
                    .addOnCompleteListener(task -> {
                        // Ignore results for replaced or already launched sessions.
                        if (sessions.get(requestId) != session ||
                            session.launched) return;
                        // The activity can finish, lose focus or be replaced while the flow loads;
                        // in any of these cases, or if the task failed, the session is dropped and
                        // the reply is "unavailable".
                        if (!task.isSuccessful() ||
                            task.getResult() == null ||
                            !usable(session.activity) ||
                            UnityPlayer.currentActivity !=
                                session.activity) {
                            sessions.remove(requestId);
                            send(
                                requestId, receiver, method,
                                "prepare", "unavailable");
                            return;
                        }
                        session.info = task.getResult();
                        send(
                            requestId, receiver, method,
                            "prepare", "available");
                    });
            } catch (Exception ignored) {
                sessions.remove(requestId);
                send(
                    requestId, receiver, method,
                    "prepare", "unavailable");
            }
        });
    }

    public static void request(
        String requestId, String receiver, String method
    ) {
        main.post(() -> {
            Session session = sessions.get(requestId);
            // For example, request without a prepare, a second request for the same id, or a
            // request after prepare reported "unavailable" all reply "unavailable" and clear the
            // entry; a launched session stays, as in release, so its launch can still reply.
            if (session == null || session.launched ||
                session.info == null ||
                !usable(session.activity) ||
                UnityPlayer.currentActivity !=
                    session.activity) {
                if (session != null && !session.launched)
                    sessions.remove(requestId);
                send(
                    requestId, receiver, method,
                    "request", "unavailable");
                return;
            }
            // Marked launched before the async launch so a late prepare result and release both
            // leave the session alone.
            session.launched = true;
            // A ReviewInfo can only be used for one launch.
            ReviewInfo info = session.info;
            session.info = null;
            try {
                session.manager
                    .launchReviewFlow(
                        session.activity, info)
                    .addOnCompleteListener(task -> {
                        // Only the session still mapped to this id may reply, so a replaced one
                        // sends nothing.
                        if (sessions.get(requestId) != session)
                            return;
                        sessions.remove(requestId);
                        // Completion is reported as "attempted" whether or not the task succeeded.
                        send(
                            requestId, receiver, method,
                            "request", "attempted");
                    });
            } catch (Exception ignored) {
                // The session was already marked launched but the launch threw, so the reply is
                // "unknown".
                sessions.remove(requestId);
                send(
                    requestId, receiver, method,
                    "request", "unknown");
            }
        });
    }

    /**
     * Launched sessions are kept so the launch's completion listener can still find them and
     * reply.
     */
    public static void release(String requestId) {
        main.post(() -> {
            Session session = sessions.get(requestId);
            if (session != null && !session.launched) {
                sessions.remove(requestId);
            }
        });
    }

    /**
     * Window focus is also required, so a review is never prepared or launched while another
     * window covers the game.
     */
    private static boolean usable(Activity activity) {
        return activity != null &&
               !activity.isFinishing() &&
               !activity.isDestroyed() &&
               activity.hasWindowFocus();
    }

    private static void send(
        String requestId, String receiver, String method,
        String phase, String status
    ) {
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", requestId);
            result.put("phase", phase);
            result.put("status", status);
            UnityPlayer.UnitySendMessage(
                receiver, method, result.toString());
        } catch (Exception ignored) {}
    }

    /**
     * manager and info are filled in by prepare; info is cleared at launch and launched then
     * blocks any reuse.
     */
    private static final class Session {
        final String requestId;
        final String receiver;
        final String method;
        final Activity activity;
        ReviewManager manager;
        ReviewInfo info;
        boolean launched;

        Session(
            String requestId, String receiver,
            String method, Activity activity
        ) {
            this.requestId = requestId;
            this.receiver = receiver;
            this.method = method;
            this.activity = activity;
        }
    }
}
