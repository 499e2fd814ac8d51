/*
 * Shows a bottom sheet with a NumberPicker of labels, a title and Cancel and OK buttons, and tells
 * Unity the outcome as JSON with requestId, status ("selected", "cancelled" or "unavailable") and
 * index, which is -1 unless something was selected. show checks the payload, cancels any earlier
 * picker with a reply, builds the layout in code and stores the result as the single active
 * Session. Every way out, whether buttons, back press, outside touch, dismissal or an error, goes
 * through Session.finish, which replies once. close instead dismisses silently with no reply.
 * Everything on the active field runs on the UI thread.
 */
package com.quasalor.nativeui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FoodTruckLanguagePicker {
    /**
     * The picker on screen, or null; only one exists at a time.
     */
    private static Session active;

    private FoodTruckLanguagePicker() {}

    /**
     * The payload must hold "requestId", a "labels" array, an int "selectedIndex" and a "title"
     * string.
     */
    public static void show(
        String payload, String receiver, String method
    ) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            sendUnavailable(payload, receiver, method);
            return;
        }
        activity.runOnUiThread(() -> {
            String requestId = "";
            // Declared outside the try so the catch can finish a partly built session, which also
            // clears active, instead of sending a separate reply.
            Session session = null;
            try {
                JSONObject json = new JSONObject(payload);
                requestId = json.getString("requestId");
                if (activity.isFinishing() ||
                    activity.isDestroyed()) {
                    send(
                        receiver, method, requestId,
                        "unavailable", -1);
                    return;
                }
                JSONArray labelsJson = json.getJSONArray("labels");
                int selected = json.getInt("selectedIndex");
                // For three labels, selectedIndex 0 to 2 passes, while 3 or -1 (or an empty array)
                // replies "unavailable" with index -1.
                if (labelsJson.length() == 0 ||
                    selected < 0 ||
                    selected >= labelsJson.length()) {
                    send(
                        receiver, method, requestId,
                        "unavailable", -1);
                    return;
                }
                String[] labels =
                    new String[labelsJson.length()];
                for (int index = 0;
                     index < labels.length;
                     ++index) {
                    labels[index] =
                        labelsJson.getString(index);
                }
                // Unlike close, a replaced picker is told "cancelled" and its dialog dismissed
                // before the new one is built; its dismiss listener then finds completed set and
                // sends nothing more.
                if (active != null) {
                    active.finish("cancelled", -1, true);
                }
                // Theme_DeviceDefault_Dialog_NoActionBar leaves no action bar, so the title is
                // drawn inside the header row instead.
                session = new Session(
                    requestId, receiver, method,
                    new Dialog(
                        activity,
                        android.R.style
                            .Theme_DeviceDefault_Dialog_NoActionBar));
                // Made active before the views are built, so a later failure still goes through
                // finish and frees the slot.
                active = session;
                // The lambdas need an effectively final reference, which session is not because it
                // is assigned twice.
                final Session current = session;
                // requestWindowFeature has to run before setContentView, or Android throws.
                session.dialog.requestWindowFeature(
                    Window.FEATURE_NO_TITLE);
                Context context = session.dialog.getContext();
                LinearLayout root = new LinearLayout(context);
                root.setOrientation(LinearLayout.VERTICAL);
                // dp turns density-independent values into pixels, for example 12 at density 2.0
                // gives 24 px left and right and 8 gives 16 px top and bottom.
                root.setPadding(
                    dp(activity, 12), dp(activity, 8),
                    dp(activity, 12), dp(activity, 8));
                // Keep the sheet clear of the system bars.
                root.setOnApplyWindowInsetsListener(
                    (view, insets) -> {
                        // System-bar insets are added to the base padding on the left, right and
                        // bottom only, since the sheet sits at the bottom; a 48 px navigation bar
                        // at density 2.0 makes the bottom padding 16 + 48 = 64 px.
                        view.setPadding(
                            dp(activity, 12) +
                            insets.getSystemWindowInsetLeft(),
                            dp(activity, 8),
                            dp(activity, 12) +
                            insets.getSystemWindowInsetRight(),
                            dp(activity, 8) +
                            insets.getSystemWindowInsetBottom());
                        // The insets are returned unconsumed so other views still see them.
                        return insets;
                    });
                LinearLayout header =
                    new LinearLayout(context);
                header.setGravity(Gravity.CENTER_VERTICAL);
                Button cancel = new Button(context);
                cancel.setText(android.R.string.cancel);
                cancel.setOnClickListener(ignored ->
                    current.finish(
                        "cancelled", -1, true));
                header.addView(
                    cancel,
                    new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // Width 0 with weight 1 makes the title fill the space between the two buttons and
                // center its text there.
                TextView title = new TextView(context);
                title.setText(json.getString("title"));
                title.setGravity(Gravity.CENTER);
                header.addView(
                    title,
                    new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1));
                // Picker values run from 0 to labels.length - 1, and each value shows the label at
                // that index, so getValue is the chosen label index.
                NumberPicker picker =
                    new NumberPicker(context);
                picker.setMinValue(0);
                picker.setMaxValue(labels.length - 1);
                picker.setDisplayedValues(labels);
                // Without wrapping, the first and last labels are hard ends rather than a loop.
                picker.setWrapSelectorWheel(false);
                // Blocking descendant focus stops the picker's inner text field from taking focus
                // and opening a keyboard, so the value changes only by scrolling.
                picker.setDescendantFocusability(
                    NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                picker.setValue(selected);
                Button ok = new Button(context);
                ok.setText(android.R.string.ok);
                ok.setOnClickListener(ignored -> {
                    // Clearing focus first makes the picker settle any pending input before
                    // getValue is read.
                    picker.clearFocus();
                    current.finish(
                        "selected",
                        picker.getValue(),
                        true);
                });
                header.addView(
                    ok,
                    new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                root.addView(
                    header,
                    new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                root.addView(
                    picker,
                    new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                session.dialog.setContentView(root);
                session.dialog.setCancelable(true);
                session.dialog.setCanceledOnTouchOutside(true);
                // Both listeners pass dismiss = false because the dialog is already going away;
                // after a button press finish has already run, so these calls return early.
                session.dialog.setOnCancelListener(dialog ->
                    current.finish(
                        "cancelled", -1, false));
                session.dialog.setOnDismissListener(dialog ->
                    current.finish(
                        "cancelled", -1, false));
                Window window =
                    session.dialog.getWindow();
                // A dialog with no window cannot be placed, so the session ends as "unavailable"
                // and the never-shown dialog is dismissed.
                if (window == null) {
                    session.finish(
                        "unavailable", -1, true);
                    return;
                }
                window.setGravity(Gravity.BOTTOM);
                window.addFlags(
                    WindowManager.LayoutParams
                        .FLAG_DIM_BEHIND);
                // FLAG_DIM_BEHIND with amount 0.35 darkens the screen behind the sheet to 35%.
                window.setDimAmount(0.35f);
                session.dialog.show();
                // Applied after show so the sheet spans the full screen width.
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
                // Insets are requested again now that root is attached, so the listener adds the
                // system-bar padding.
                root.requestApplyInsets();
            } catch (Exception ignored) {
                // A session that exists was already made active, so finish clears that slot and
                // sends the one reply; otherwise nothing was stored.
                if (session != null) {
                    session.finish(
                        "unavailable", -1, true);
                } else {
                    sendUnavailable(
                        payload, receiver, method);
                }
            }
        });
    }

    /**
     * completed is set before dismiss so the dismiss listener's finish does nothing, which means
     * Unity gets no reply for a picker it closed itself.
     */
    public static void close(String requestId) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (active == null ||
                !active.requestId.equals(requestId)) {
                return;
            }
            Session session = active;
            session.completed = true;
            active = null;
            session.dialog.dismiss();
        });
    }

    /**
     * The result is rounded to the nearest pixel, for example 8 at density 1.5 gives 12.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(
            value * activity.getResources()
                .getDisplayMetrics().density);
    }

    private static void sendUnavailable(
        String payload, String receiver, String method
    ) {
        try {
            send(
                receiver, method,
                new JSONObject(payload)
                    .getString("requestId"),
                "unavailable", -1);
        } catch (Exception ignored) {}
    }

    /**
     * Errors while building or delivering the message are swallowed.
     */
    private static void send(
        String receiver, String method,
        String requestId, String status, int index
    ) {
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", requestId);
            result.put("status", status);
            result.put("index", index);
            UnityPlayer.UnitySendMessage(
                receiver, method, result.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Ties one dialog to its reply target; completed ensures at most one reply and blocks a later
     * one after close.
     */
    private static final class Session {
        final String requestId;
        final String receiver;
        final String method;
        final Dialog dialog;
        boolean completed;

        Session(
            String requestId, String receiver,
            String method, Dialog dialog
        ) {
            this.requestId = requestId;
            this.receiver = receiver;
            this.method = method;
            this.dialog = dialog;
        }

        /**
         * completed is set before the dismiss, so the dismiss listener that calls back into finish
         * returns early and the reply goes out only once.
         */
        void finish(
            String status, int index, boolean dismiss
        ) {
            if (completed) return;
            completed = true;
            if (active == this) active = null;
            if (dismiss) dialog.dismiss();
            send(
                receiver, method, requestId,
                status, index);
        }
    }
}
