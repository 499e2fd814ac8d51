/*
 * Checks FoodTruckAccountOptions.show against the replies it sends to Unity, which
 * UnityHost.replies reads back as the object name followed by JSON. show receives a JSON request
 * holding an id and a list of labels. With four labels, the first three become list items and the
 * negative button stands for index 3, so a tap replies with that item's index and the button
 * replies 3. Any other label count, or having no current activity, replies 4, and close by request
 * id dismisses the dialog without a reply.
 */
package com.quasalor.nativeui;

import static com.talteno.foodtruck.UnityHost.replies;
import static com.talteno.foodtruck.UnityHost.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FoodTruckAccountOptionsTest {

    @Before
    public void setUp() {
        // startGame is needed before each test because one test sets UnityPlayer.currentActivity
        // to null, and that static field would otherwise carry over.
        startGame();
    }

    private static void show(String id, String... labels) throws Exception {
        FoodTruckAccountOptions.show(new JSONObject().put("requestId", id)
                .put("labels", new JSONArray(Arrays.asList(labels))).toString(),
            "Account", "OnOption");
    }

    private static AlertDialog showFour(String id) throws Exception {
        show(id, "Switch", "Link", "Delete", "Close");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String reply(String id, int index) {
        // The expected reply is the object name and method given to show, a space, then JSON
        // holding the requestId and the index.
        return "Account.OnOption {\"requestId\":\"" + id + "\",\"index\":" + index + "}";
    }

    @Test
    public void tappingAnOptionRepliesItsIndex() throws Exception {
        AlertDialog dialog = showFour("a1");
        assertEquals(Arrays.asList("Switch", "Link", "Delete"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(2);
        assertEquals(Collections.singletonList(reply("a1", 2)), replies());
    }

    @Test
    public void cancelButtonRepliesThree() throws Exception {
        AlertDialog dialog = showFour("a2");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Collections.singletonList(reply("a2", 3)), replies());
    }

    @Test
    public void labelsNotFourLongReplyFour() throws Exception {
        show("a3", "Switch", "Link", "Close");
        assertEquals(Collections.singletonList(reply("a3", 4)), replies());
    }

    @Test
    public void closeDismissesWithNoReply() throws Exception {
        AlertDialog dialog = showFour("a4");
        FoodTruckAccountOptions.close("a4");
        assertFalse(dialog.isShowing());
        // A dismissal by close must send Unity nothing, so the reply list stays empty.
        assertEquals(Collections.emptyList(), replies());
    }

    @Test
    public void noCurrentActivityRepliesFour() throws Exception {
        UnityPlayer.currentActivity = null;
        show("a5", "Switch", "Link", "Delete", "Close");
        assertEquals(Collections.singletonList(reply("a5", 4)), replies());
    }
}
