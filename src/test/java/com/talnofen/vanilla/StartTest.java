/*
 * Starts MainActivity with three kinds of saved session and checks where the app goes. With no
 * session, the login form shows once the splash overlay hides. A valid session opens Home and
 * brings the device push token into the prefs, while a session the server has ended is cleared and
 * Home is not started.
 */
package com.talnofen.vanilla;

import android.content.Context;
import android.view.View;

import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.MainActivity;
import com.talnofen.vanilla.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start, from the launcher activity. */
public class StartTest extends HostTest {

    @Test
    public void freshInstallShowsTheLoginForm() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View overlay = activity.findViewById(R.id.appOverlayRelLay);
        // The overlay hides after a delay, so its visibility is polled.
        waitFor("the splash to fade", () -> overlay.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void savedSessionOpensHome() {
        TestSupport.Account account = TestSupport.newUser("start", 1, 41.0, 29.0);
        TestSupport.signIn(context, account);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor("Home to open", () -> {
            // peek leaves the intent in the queue and gives null until MainActivity starts
            // something.
            android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The saved token is kept as it was.
        assertEquals(account.token, Utils.getToken(context));
        // The server held no push token: the device's is sent, and its reply keeps the saved profile.
        String pushToken = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        // The device token is read first, then the prefs are polled until the app has stored it
        // under firebaseToken.
        waitFor("the push token's reply", () -> pushToken.equals(
                android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("firebaseToken", null)));
        // Gender 1, set by newUser, is still saved after that reply.
        assertEquals(1, Utils.getGender(context));
    }

    @Test
    public void rejectedSessionStaysOnLoginAndIsCleared() {
        TestSupport.Account account = TestSupport.newUser("start", 1, 41.0, 29.0);
        TestSupport.signIn(context, account);
        // Logging out on the server ends the token while the app still holds it.
        TestSupport.call(account, "user/logout");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor("the session to be cleared", () -> Utils.getToken(context) == null);
        // The expression gives "home" only if Home was started and null in every other case, so
        // the assert means that Home never opened.
        assertNull(shadowOf(activity).peekNextStartedActivity() == null ? null
                : shadowOf(activity).peekNextStartedActivity().getComponent().getClassName().equals(HomeActivity.class.getName()) ? "home" : null);
    }
}
