/*
 * Checks the two-phase review flow of FoodTruckNativeReview, whose replies carry the request id,
 * the phase (prepare or request) and a status. request answers "attempted" only after a prepare of
 * the same id that reported "available" and before that id is released; otherwise it answers
 * "unavailable". prepare itself answers "unavailable" when Unity's current activity lacks window
 * focus.
 */
package com.quasalor.nativeui;

import static com.talteno.foodtruck.UnityHost.replies;
import static com.talteno.foodtruck.UnityHost.startGame;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoodTruckNativeReviewTest {

    private static String reply(String id, String phase, String status) {
        return "Review.OnReview {\"requestId\":\"" + id + "\",\"phase\":\"" + phase + "\",\"status\":\"" + status + "\"}";
    }

    @Test
    public void prepareThenRequestIsAttempted() {
        startGame();
        FoodTruckNativeReview.prepare("v1", "Review", "OnReview");
        // Idles the main looper so that any work posted by prepare finishes before request. The
        // returned list is ignored here; the log keeps every reply, so the final assertion still
        // sees both.
        replies();
        FoodTruckNativeReview.request("v1", "Review", "OnReview");
        assertEquals(Arrays.asList(reply("v1", "prepare", "available"), reply("v1", "request", "attempted")), replies());
    }

    @Test
    public void requestWithoutPrepareIsUnavailable() {
        startGame();
        FoodTruckNativeReview.request("v2", "Review", "OnReview");
        assertEquals(Collections.singletonList(reply("v2", "request", "unavailable")), replies());
    }

    @Test
    public void requestAfterReleaseIsUnavailable() {
        startGame();
        FoodTruckNativeReview.prepare("v3", "Review", "OnReview");
        replies();
        FoodTruckNativeReview.release("v3");
        FoodTruckNativeReview.request("v3", "Review", "OnReview");
        assertEquals(Arrays.asList(reply("v3", "prepare", "available"), reply("v3", "request", "unavailable")), replies());
    }

    @Test
    public void unfocusedGameIsUnavailable() {
        // A plain activity, built without the windowFocusChanged(true) that startGame adds, stands
        // for a game that something else covers, so prepare answers "unavailable".
        Activity covered = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = covered;
        FoodTruckNativeReview.prepare("v4", "Review", "OnReview");
        assertEquals(Collections.singletonList(reply("v4", "prepare", "unavailable")), replies());
    }
}
