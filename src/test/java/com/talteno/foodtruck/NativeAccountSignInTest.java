/*
 * Checks the replies that NativeAccountSignIn.signIn sends to the OnCredentialResult method of the
 * named object. A Google-type account gives success, with the account name as the subject and a
 * non-empty token. With no account the reply is cancelled, and an empty server client id makes it
 * failed.
 */
package com.talteno.foodtruck;

import static com.talteno.foodtruck.UnityHost.replies;
import static com.talteno.foodtruck.UnityHost.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAccountSignInTest {
    /**
     * JUnit makes a new instance for each test, so this initializer gives every test its own
     * focused game activity as Unity's current one, with no account added until addGoogleAccount
     * is called.
     */
    private final Activity game = startGame();

    private void addGoogleAccount() {
        shadowOf(AccountManager.get(game)).addAccount(new Account("cook@example.com", "com.google"));
    }

    @Test
    public void signedInPlayerGetsSubjectAndToken() throws Exception {
        addGoogleAccount();
        NativeAccountSignIn.signIn(game, "server-client", "s1", "Login");
        assertEquals(1, replies().size());
        String reply = replies().get(0);
        assertTrue(reply.startsWith("Login.OnCredentialResult "));
        // The JSON starts at the first brace, after the object and method prefix. The token's
        // content is not fixed; the test only requires it to be non-empty.
        JSONObject json = new JSONObject(reply.substring(reply.indexOf('{')));
        assertEquals("s1", json.getString("requestId"));
        assertEquals("success", json.getString("status"));
        assertEquals("cook@example.com", json.getString("subject"));
        assertTrue(json.getString("token").length() > 0);
    }

    @Test
    public void noAccountIsCancelled() {
        NativeAccountSignIn.signIn(game, "server-client", "s2", "Login");
        assertEquals(Collections.singletonList(
            "Login.OnCredentialResult {\"requestId\":\"s2\",\"status\":\"cancelled\"}"), replies());
    }

    @Test
    public void emptyServerClientIdFails() {
        addGoogleAccount();
        NativeAccountSignIn.signIn(game, "", "s3", "Login");
        assertEquals(Collections.singletonList(
            "Login.OnCredentialResult {\"requestId\":\"s3\",\"status\":\"failed\"}"), replies());
    }
}
