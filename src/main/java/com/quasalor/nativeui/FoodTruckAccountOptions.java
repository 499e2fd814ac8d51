/*
 * Shows a bottom-anchored native list dialog for Unity with three options and a cancel button,
 * then reports the choice as JSON holding requestId and index through UnitySendMessage. show
 * parses the payload on the UI thread, closes any earlier dialog and wraps the new one in a
 * Session, which sends at most one reply per request. close silently dismisses the current dialog
 * when its requestId matches. Index 0 to 2 is a picked option, 3 is cancel, and 4 means the menu
 * could not be shown. The shared active field is read and written only on the UI thread.
 */
package com.quasalor.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FoodTruckAccountOptions {
    /**
     * The dialog currently on screen, or null; holding one at a time is what lets show replace it
     * and close find it.
     */
    private static Session active;

    private FoodTruckAccountOptions() {}

    /**
     * The payload must hold "requestId" and a "labels" array of exactly four strings; receiver and
     * method name the Unity object and callback that get the reply.
     */
    public static void show(String payload, String receiver, String method) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            // With no activity to host a dialog, index 4 is reported at once, but only if the
            // payload's requestId can be read.
            sendUnavailable(payload, receiver, method);
            return;
        }
        activity.runOnUiThread(() -> {
            String requestId = "";
            try {
                JSONObject json = new JSONObject(payload);
                requestId = json.getString("requestId");
                JSONArray labels = json.getJSONArray("labels");
                // Three option labels followed by the cancel label.
                if (activity.isFinishing() ||
                    activity.isDestroyed() ||
                    labels.length() != 4) {
                    // A closing activity or a label count other than four (for example five)
                    // replies 4 without touching the current dialog.
                    send(receiver, method, requestId, 4);
                    return;
                }
                // All labels are read before the old dialog is closed, so a bad entry jumps to the
                // catch while the earlier dialog is still open.
                String[] copiedLabels = new String[4];
                for (int index = 0; index < 4; index += 1) {
                    copiedLabels[index] = labels.getString(index);
                }
                // Session.close marks the old session completed without sending, so the replaced
                // request never gets a reply.
                if (active != null) active.close();
                Session session = new Session(requestId, receiver, method);
                // Item taps pass which as 0, 1 or 2; the negative button and a back press or
                // outside touch both report 3, and Session.finish drops every call after the
                // first.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setItems(
                        new String[] {
                            copiedLabels[0],
                            copiedLabels[1],
                            copiedLabels[2]
                        },
                        (ignored, which) -> session.finish(which)
                    )
                    .setNegativeButton(copiedLabels[3], (ignored, which) ->
                        session.finish(3))
                    .setOnCancelListener(ignored -> session.finish(3))
                    .create();
                // Set after create because the listeners above capture session before the dialog
                // exists.
                session.dialog = dialog;
                active = session;
                dialog.show();
                // The window is adjusted after show so the dialog spans the full width along the
                // bottom edge.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setGravity(Gravity.BOTTOM);
                    window.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                }
            } catch (Exception ignored) {
                // Any parse or display failure reports 4 if requestId can be read again; otherwise
                // nothing is sent.
                sendUnavailable(payload, receiver, method);
            }
        });
    }

    /**
     * requestId is the one passed to show; a mismatch or an empty slot does nothing, and no
     * reply is sent either way.
     */
    public static void close(String requestId) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (active != null && active.requestId.equals(requestId)) {
                active.close();
            }
        });
    }

    private static void sendUnavailable(
        String payload, String receiver, String method
    ) {
        try {
            send(
                receiver, method,
                new JSONObject(payload).getString("requestId"), 4);
        } catch (Exception ignored) {}
    }

    /**
     * Failures while building or delivering the message are swallowed, so a reply can be lost
     * without any sign.
     */
    private static void send(
        String receiver, String method, String requestId, int index
    ) {
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", requestId);
            result.put("index", index);
            UnityPlayer.UnitySendMessage(
                receiver, method, result.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Ties one dialog to its reply target; completed ensures finish sends at most once and that
     * close blocks any later reply.
     */
    private static final class Session {
        final String requestId;
        final String receiver;
        final String method;
        AlertDialog dialog;
        boolean completed;

        Session(String requestId, String receiver, String method) {
            this.requestId = requestId;
            this.receiver = receiver;
            this.method = method;
        }

        void finish(int index) {
            if (completed) return;
            completed = true;
            // active is cleared only while this session still owns it, so a late callback from a
            // replaced dialog cannot clear the newer one.
            if (active == this) active = null;
            send(receiver, method, requestId, index);
        }

        void close() {
            completed = true;
            if (active == this) active = null;
            if (dialog != null) dialog.dismiss();
        }
    }
}
