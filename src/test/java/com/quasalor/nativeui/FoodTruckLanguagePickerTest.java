/*
 * Checks FoodTruckLanguagePicker, which shows a NumberPicker sheet of the given labels starting at
 * selectedIndex and answers Unity with a status and an index. OK replies "selected" with the
 * picker's value, Cancel replies "cancelled" with -1, and a selectedIndex outside the labels
 * replies "unavailable" with -1. Only one sheet is open at a time: showing a second one cancels
 * the first, and close by request id dismisses a sheet without replying.
 */
package com.quasalor.nativeui;

import static com.talteno.foodtruck.UnityHost.find;
import static com.talteno.foodtruck.UnityHost.replies;
import static com.talteno.foodtruck.UnityHost.startGame;
import static com.talteno.foodtruck.UnityHost.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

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
public class FoodTruckLanguagePickerTest {

    @Before
    public void setUp() {
        startGame();
    }

    /**
     * There are three labels, so the valid values of selectedIndex are 0 to 2; one test passes 3
     * to reach the out-of-range case.
     */
    private static Dialog show(String id, int selectedIndex) throws Exception {
        FoodTruckLanguagePicker.show(new JSONObject().put("requestId", id)
                .put("labels", new JSONArray(Arrays.asList("English", "Deutsch", "Español")))
                .put("selectedIndex", selectedIndex).put("title", "Language").toString(),
            "Menu", "OnLanguage");
        return ShadowDialog.getLatestDialog();
    }

    private static String reply(String id, String status, int index) {
        return "Menu.OnLanguage {\"requestId\":\"" + id + "\",\"status\":\"" + status + "\",\"index\":" + index + "}";
    }

    @Test
    public void okAfterTurningSelectsThatLabel() throws Exception {
        View sheet = show("l1", 0).getWindow().getDecorView();
        NumberPicker picker = find(sheet, NumberPicker.class).get(0);
        assertEquals(Arrays.asList("English", "Deutsch", "Español"), Arrays.asList(picker.getDisplayedValues()));
        // setValue moves the wheel as a turn would. OK then reports 2 rather than the starting 0,
        // so the reply must read the picker at the moment of the click.
        picker.setValue(2);
        withText(sheet, "OK").performClick();
        assertEquals(Collections.singletonList(reply("l1", "selected", 2)), replies());
    }

    @Test
    public void cancelIsCancelled() throws Exception {
        Dialog dialog = show("l2", 1);
        withText(dialog.getWindow().getDecorView(), "Cancel").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList(reply("l2", "cancelled", -1)), replies());
    }

    @Test
    public void selectedIndexOutOfRangeIsUnavailable() throws Exception {
        show("l3", 3);
        assertEquals(Collections.singletonList(reply("l3", "unavailable", -1)), replies());
    }

    @Test
    public void secondShowCancelsTheFirstAndCloseRepliesNothing() throws Exception {
        Dialog first = show("l4", 0);
        Dialog second = show("l5", 0);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        FoodTruckLanguagePicker.close("l5");
        assertFalse(second.isShowing());
        // Only l4's cancel arrives: the forced cancel of the first sheet replies, while closing
        // the second sheet is silent.
        assertEquals(Collections.singletonList(reply("l4", "cancelled", -1)), replies());
    }
}
