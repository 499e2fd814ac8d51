/*
 * Unity's side for the example and the tests: the game's activity, the replies that reached
 * UnityPlayer.UnitySendMessage (read back from its log lines), and what a screen shows.
 */
package com.talteno.foodtruck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public final class UnityHost {
    private UnityHost() {}

    /** The game's activity, focused as while the game is played, made Unity's current one. */
    public static Activity startGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        UnityPlayer.currentActivity = game;
        return game;
    }

    /** Runs what is posted to the main thread, then returns every reply Unity got so far. */
    public static List<String> replies() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            replies.add(item.msg);
        }
        return replies;
    }

    /**
     * Waits up to seconds for an activity that another thread starts from app, then runs what was
     * posted to the main thread.
     */
    public static Intent awaitStarted(Application app, int seconds) throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedActivity();
        for (int wait = 0; wait < seconds * 20 && started == null; wait++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** The texts a person sees on the screen under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) {
            if (view.isShown() && !(view instanceof EditText) && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    public static TextView withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (view.getText().toString().equalsIgnoreCase(text)) return view;
        }
        throw new AssertionError("no view shows " + text);
    }

    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
