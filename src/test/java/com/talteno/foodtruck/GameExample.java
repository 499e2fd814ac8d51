/*
 * The start: plays Unity's part and no more. It builds the game's activity under Robolectric and
 * hands it to the plug-ins as UnityPlayer.currentActivity (UnityHost), calls each plug-in entry
 * point the way a C# script would and opens the update screen, printing every message Unity
 * receives and what each dialog shows. Run it with: mvn -q test -Dtest=GameExample
 * With -Dupdate.url=http://127.0.0.1:PORT/FILE it also taps 更新 and downloads that file.
 */
package com.talteno.foodtruck;

import static com.talteno.foodtruck.UnityHost.awaitStarted;
import static com.talteno.foodtruck.UnityHost.find;
import static com.talteno.foodtruck.UnityHost.replies;
import static com.talteno.foodtruck.UnityHost.startGame;
import static com.talteno.foodtruck.UnityHost.texts;
import static com.talteno.foodtruck.UnityHost.withText;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import app.update.bean.UpdateInfo;
import app.update.dialog.UpdateActivity;

import com.quasalor.nativeui.FoodTruckAccountOptions;
import com.quasalor.nativeui.FoodTruckLanguagePicker;
import com.quasalor.nativeui.FoodTruckNativeReview;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The test runner gives the example an Android environment, and a single test method plays each
 * step in order.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Counts the replies already printed. ShadowLog keeps every reply for the whole run, so
     * printReplies starts from this count to print each reply once.
     */
    private int printed;

    @Test
    public void playUnitysPart() throws Exception {
        Activity game = startGame();
        // Adds a Google-type account to the shadow AccountManager so that sign-in has an account
        // to report. With no account, NativeAccountSignInTest shows that the reply is cancelled.
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@example.com", "com.google"));

        System.out.println("== Play Games sign-in");
        // A non-empty server client id is needed; an empty one makes the reply status failed.
        NativeAccountSignIn.signIn(game, "example-server-client-id", "signin-1", "AccountManager");
        printReplies();

        System.out.println("== In-app review");
        // prepare must come before request under the same id, or request answers unavailable.
        FoodTruckNativeReview.prepare("review-1", "ReviewManager", "OnReviewResult");
        printReplies();
        FoodTruckNativeReview.request("review-1", "ReviewManager", "OnReviewResult");
        printReplies();

        System.out.println("== Language picker");
        // A selectedIndex of 1 lies within the three labels; 3 or more would make the picker reply
        // unavailable.
        FoodTruckLanguagePicker.show(new JSONObject().put("requestId", "language-1")
                .put("labels", new JSONArray(Arrays.asList("English", "中文", "日本語")))
                .put("selectedIndex", 1).put("title", "Language").toString(),
            "LanguageMenu", "OnLanguagePicked");
        printReplies();
        // The latest dialog Robolectric recorded is taken as the sheet, so it must be read right
        // after show, before another dialog opens.
        Dialog sheet = ShadowDialog.getLatestDialog();
        NumberPicker picker = find(sheet.getWindow().getDecorView(), NumberPicker.class).get(0);
        System.out.println("shows " + texts(sheet.getWindow().getDecorView())
            + ", picker labels " + Arrays.toString(picker.getDisplayedValues()));
        // Turns the wheel to the third label, so OK replies selected with index 2.
        picker.setValue(2);
        withText(sheet.getWindow().getDecorView(), "OK").performClick();
        printReplies();

        System.out.println("== Account options");
        // Exactly four labels are passed: the first three become list items and the negative
        // button stands for index 3. Any other count would reply 4 at once.
        FoodTruckAccountOptions.show(new JSONObject().put("requestId", "account-1")
                .put("labels", new JSONArray(Arrays.asList("Switch account", "Link account", "Delete account", "Cancel")))
                .toString(),
            "AccountMenu", "OnAccountOption");
        printReplies();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("shows " + Arrays.toString(shadowOf(options).getItems()) + " and "
            + options.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Taps the second item, so Unity receives index 1.
        shadowOf(options).clickOnItem(1);
        printReplies();

        System.out.println("== Update screen");
        UpdateInfo info = new UpdateInfo();
        info.setAppName("Food Truck");
        info.setMessage("Version 2.0 is out: new trucks and recipes.");
        String url = System.getProperty("update.url");
        // Without -Dupdate.url the target is empty and only the prompt is printed; the tap on 更新
        // happens only when a URL is given.
        info.setDownloadTarget(url == null ? "" : url);
        UpdateActivity.start(game, info);
        // UpdateActivity.start launches from the game activity, so the Intent is read from that
        // activity's shadow, and the update screen is built from it as the system would build it.
        Intent started = shadowOf(game).getNextStartedActivity();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, started).setup().get();
        View screen = update.getWindow().getDecorView();
        System.out.println("shows " + texts(screen));
        if (url != null) {
            withText(screen, "更新").performClick();
            // Waits up to 30 seconds for the installer Intent that the download thread starts. If
            // the download fails or runs longer, null comes back, and the last line prints it.
            Intent installer = awaitStarted(game.getApplication(), 30);
            ProgressBar bar = find(screen, ProgressBar.class).get(0);
            System.out.println("shows " + texts(screen) + ", progress " + bar.getProgress() + "/" + bar.getMax());
            System.out.println("installer: " + installer);
        }
    }

    /**
     * Prints only the replies past the printed count, so each section shows what its own calls
     * produced.
     */
    private void printReplies() {
        List<String> replies = replies();
        for (; printed < replies.size(); printed++) {
            System.out.println("Unity received: " + replies.get(printed));
        }
    }
}
