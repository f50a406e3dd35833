/*
 * Provides helpers the job tests share: making accounts on the test server over HTTP, and copying
 * a session into the app's preferences. It also reads the server's mail and push logs from files
 * under stubs/server, and polls the Robolectric main looper until a condition holds. post, call
 * and multipart all end in send, which returns the reply parsed as a JSON object. newUser builds
 * on newAccount, which depends on the activation code the server wrote to its outbox.
 */
package com.talnofen.vanilla;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the job tests: users made on the replacement server in stubs/, the session, waiting. */
public class TestSupport {

    /**
     * This counter is added to each unique name, so two names made in the same millisecond still
     * differ.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    /** A 1x1 PNG, as a photo upload. */
    public static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /**
     * An account on the server; its id and token come from activation and are sent with every
     * authenticated call.
     */
    public static class Account {
        public int id;
        public String token, username, email, password = "secret12";
    }

    /** Runs the main looper, advancing its clock, until the condition holds (15 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The time limit is real time, while each pass advances Robolectric's clock by 50 ms, so
        // delayed main-thread work catches up quickly.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper runs before the first check, so even a condition that is already true
            // lets queued work run once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The test fails once 15 s of real time pass without the condition holding.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The real sleep gives background threads, such as network calls, time to finish
                // and post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the main looper run for the given time, for screens whose work has no visible end. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass idles the looper for 50 ms of its clock and returns at once, without the
            // sleep, so the loop runs as many passes as fit into the real time given.
            waitFor("nothing", () -> true);
        }
    }

    public static String uniqueName(String prefix) {
        // For example, prefix "ssme" at a time ending in 123456 ms, as the third name made, gives
        // "ssme123456x3".
        return prefix + (System.currentTimeMillis() % 1000000) + "x" + SEQUENCE.incrementAndGet();
    }

    /** POSTs a form to the replacement API and returns its JSON reply. */
    public static JsonObject post(String path, String... keysAndValues) {
        StringBuilder body = new StringBuilder();
        // Arguments come in key and value pairs, and only the values are URL-encoded in UTF-8. So
        // ("a", "b c") becomes a=b+c, and keys must not need encoding.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return send(path, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject send(String path, String contentType, byte[] body) {
        try {
            // Every path goes to the same host; setDoOutput makes the request a POST with a body.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example/" + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // The whole reply is read and must be a JSON object. An error status makes
            // getInputStream throw, and any failure becomes a RuntimeException that fails the
            // test.
            return new JsonParser().parse(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The last line of the server's outbox sent to this e-mail. */
    public static JsonObject lastMail(String email) {
        try {
            // Each line holds one mail as a JSON object with a to field.
            List<String> lines = Files.readAllLines(Paths.get("stubs/server/outbox.txt"));
            // The lines are read from the end, so the newest mail to that address wins; null is
            // returned if there is none.
            for (int i = lines.size() - 1; i >= 0; i--) {
                JsonObject mail = new JsonParser().parse(lines.get(i)).getAsJsonObject();
                if (email.equals(mail.get("to").getAsString())) {
                    return mail;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The pushes the server relayed so far, as JSON lines. */
    public static List<String> pushes() {
        try {
            // The file is read again on each call, so polling sees pushes relayed since the last
            // read.
            return Files.readAllLines(Paths.get("stubs/server/pushes.txt"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs up and activates a new account on the server (no profile details yet). */
    public static Account newAccount(String prefix) {
        Account account = new Account();
        account.username = uniqueName(prefix);
        account.email = account.username + "@mail.example";
        // The signup reply is not used; activation instead takes the code the server mailed.
        post("user/signup", "username", account.username, "email", account.email, "password", account.password, "device_id", "test");
        JsonObject reply = post("user/activateuser", "username_or_email", account.email,
                "activation_code", lastMail(account.email).get("code").getAsString(), "device_id", "test", "os_type", "1",
                "version", "132", "load_user_app_data", "false");
        // The activation reply gives the session token and user id that call sends.
        account.token = reply.get("token").getAsString();
        account.id = reply.get("user_id").getAsInt();
        return account;
    }

    /** A new account with gender, preference, a photo and a location, so that Home asks for nothing. */
    public static Account newUser(String prefix, int gender, double latitude, double longitude) {
        Account account = newAccount(prefix);
        // Every such user gets the given gender and location, sexual preference 2, and a photo at
        // order 1.
        call(account, "user/updategender", "gender", "" + gender);
        call(account, "user/updatesexualpreference", "sexual_preference", "2");
        call(account, "user/updateuserlocation", "coordinates_latitude", "" + latitude, "coordinates_longitude", "" + longitude);
        uploadPhoto(account, 1);
        return account;
    }

    /** An authenticated call of the account. */
    public static JsonObject call(Account account, String path, String... keysAndValues) {
        // Four slots in front hold the session, so call(me, "user/logout") sends token and user_id
        // only, and any further pairs follow them.
        String[] all = new String[keysAndValues.length + 4];
        all[0] = "token";
        all[1] = account.token;
        all[2] = "user_id";
        all[3] = "" + account.id;
        System.arraycopy(keysAndValues, 0, all, 4, keysAndValues.length);
        return post(path, all);
    }

    public static JsonObject uploadPhoto(Account account, int order) {
        return multipart("user/uploadphoto", "token", account.token, "user_id", "" + account.id,
                "photo_order", "" + order, "userfile", null);
    }

    /** POSTs a multipart form, as the app sends uploads: a null value is the PNG, as a file "image.jpg". */
    public static JsonObject multipart(String path, String... keysAndValues) {
        // The boundary is fixed, so it must not appear inside any value.
        String boundary = "----testboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // A null value marks a file part: it gets a filename, a PNG content type and the PNG
            // bytes as its body.
            boolean file = keysAndValues[i + 1] == null;
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + keysAndValues[i] + "\""
                    + (file ? "; filename=\"image.jpg\"\r\nContent-Type: image/png" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.writeBytes(file ? PNG : keysAndValues[i + 1].getBytes(StandardCharsets.UTF_8));
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary has two trailing dashes, which end the form.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /** Saves the account's session in the app, as a login does. */
    public static void signIn(Context context, Account account) {
        // The session is saved first, then the profile fields are fetched from the server so that
        // the prefs hold what a login would store.
        Utils.saveTokenAndUserId(null, context, account.token, account.id, account.username, "fcm-test");
        // user_data is an array, and the account's own row is its first element.
        JsonObject user = call(account, "user/userdetails", "detail_user_id", "" + account.id)
                .getAsJsonArray("user_data").get(0).getAsJsonObject();
        // apply writes to disk later but updates the in-memory prefs at once, so the app sees the
        // values straight away.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("gender", user.get("gender").getAsInt())
                .putInt("sexualPreference", user.get("sexual_preference").getAsInt())
                .putString("profilePhotoURL", user.get("profile_photo_url").getAsString())
                .apply();
    }

    /** The detail rows as the list draws them, "title=value". */
    public static String detailRows(Activity screen) {
        ListView list = screen.findViewById(R.id.userDetailsListView);
        StringBuilder rows = new StringBuilder();
        // Each row is built from the adapter with no recycled view, so every row counts, not only
        // those on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.detailTitleTextView)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.detailInformationTextView)).getText()).append('\n');
        }
        return rows.toString();
    }

    /** Home of the account, signed in, with the location permission granted or not; start() it. */
    public static ActivityController<HomeActivity> home(Context context, Account account, boolean withLocationPermission) {
        // The activity is only built, with no lifecycle step run, so the caller chooses when to
        // start it and can set things up first.
        signIn(context, account);
        if (withLocationPermission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return Robolectric.buildActivity(HomeActivity.class);
    }

    /** A pull on the list: what SwipeRefreshLayout calls once a pull ends. */
    public static void pull(SwipeRefreshLayout swipe) {
        try {
            // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection;
            // if the field is missing, the test fails.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Home's page fragment of that type. */
    public static <T extends Fragment> T tab(HomeActivity home, Class<T> type) {
        // The first fragment of the given type is returned; if none is found, an AssertionError
        // names the type.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
