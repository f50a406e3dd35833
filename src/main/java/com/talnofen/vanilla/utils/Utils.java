package com.talnofen.vanilla.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.activities.UserProfileActivity;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.models.ContextMenuItem;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers: the stored session (default SharedPreferences), dialogs, keyboard and view
 * animation, network checks, and the "yyyy-MM-dd HH:mm:ss" dates the server sends.
 */
public class Utils {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String BOLD_FONT_PATH = "fonts/DejaVuSans-Bold.ttf";
    private static Typeface customFontBold;

    // ---------------------------------------------------------------- session

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores the session after a login or activation. The username is kept as well, and the
     * Firebase token the server has for this device.
     */
    public static void saveTokenAndUserId(Activity activity, Context context, String token, int userId, String username, String firebaseToken) {
        preferences(context).edit()
                .putString("token", token)
                .putInt("userId", userId)
                .putString("username", username)
                .putString("firebaseToken", firebaseToken)
                .apply();
    }

    /**
     * Removes every stored value: session, profile data, settings and the last location.
     */
    public static void clearSharedPreferences(Context context) {
        preferences(context).edit().clear().apply();
    }

    /** The session token, or null when logged out. */
    public static String getToken(Context context) {
        return preferences(context).getString("token", null);
    }

    /** The own user id, or 0 when logged out. */
    public static int getUserId(Context context) {
        return preferences(context).getInt("userId", 0);
    }

    public static String getUsername(Context context) {
        return preferences(context).getString("username", null);
    }

    /** 0 while the gender has not been set. */
    public static int getGender(Context context) {
        return preferences(context).getInt("gender", 0);
    }

    /** 0 while the sexual preference has not been set. */
    public static int getSexualPreference(Context context) {
        return preferences(context).getInt("sexualPreference", 0);
    }

    public static String getProfilePhotoURL(Context context) {
        return preferences(context).getString("profilePhotoURL", null);
    }

    public static void setProfilePhotoURL(Context context, String profilePhotoURL) {
        preferences(context).edit().putString("profilePhotoURL", profilePhotoURL).apply();
    }

    public static boolean isTalkative(Context context) {
        return preferences(context).getBoolean("talkative", false);
    }

    /** The last stored latitude, or NaN when none is known. */
    public static double getUserLatitude(Context context) {
        return readCoordinate(context, "userLatitude");
    }

    /** The last stored longitude, or NaN when none is known. */
    public static double getUserLongitude(Context context) {
        return readCoordinate(context, "userLongitude");
    }

    private static double readCoordinate(Context context, String key) {
        String value = preferences(context).getString(key, null);
        if (value == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // Notification switches: 1 (on, the default) or 0 (off).

    public static int getSettingNotificationsNewMessage(Context context) {
        return preferences(context).getInt("settingNotificationsNewMessage", 1);
    }

    public static int getSettingNotificationsNewVisit(Context context) {
        return preferences(context).getInt("settingNotificationsNewVisit", 1);
    }

    public static int getSettingNotificationsNewRequest(Context context) {
        return preferences(context).getInt("settingNotificationsNewRequest", 1);
    }

    // ---------------------------------------------------------------- navigation

    /**
     * Opens the profile of userId. Without an activity the screen is started from the context in
     * a new task. options, when given, are the activity options of the start.
     */
    public static void getUserProfile(Activity activity, Context context, int userId, Bundle options, boolean fromConversationActivity) {
        Context starter = (activity != null) ? activity : context;
        Intent intent = new Intent(starter, UserProfileActivity.class);
        intent.putExtra("detail_user_id", userId);
        intent.putExtra("from_conversation_activity", fromConversationActivity);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        starter.startActivity(intent, options);
    }

    // ---------------------------------------------------------------- failures

    /**
     * A Retrofit call failed (network or parse error): logs the message and shows the generic
     * error.
     */
    public static void apiCallFailed(Context context, String message) {
        Log.e("Error", "API call failed: " + message);
        if (context != null) {
            Toast.makeText(context, context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The loopj form of BaseResponse.handleFailure for a reply with status false: status_code 500
     * (most likely an invalid token) logs the user out, any other code shows the generic error.
     */
    public static void handleUnsuccessfulPost(Activity activity, Context context, JSONObject response) {
        if (activity == null) {
            Log.e("Error", "Handle Unsuccessful Post, null activity or context");
            return;
        }
        Context appContext = activity.getApplicationContext();
        int statusCode = (response != null) ? response.optInt("status_code") : 0;
        if (statusCode == 500) {
            Toast.makeText(appContext, appContext.getResources().getString(R.string.token_invalid), Toast.LENGTH_SHORT).show();
            UserActivity.logOutPost(activity, appContext, getToken(appContext), getUserId(appContext), null);
        } else {
            Toast.makeText(appContext, appContext.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
        }
        Log.e("Error", (response != null) ? response.optString("message") : "null response");
    }

    // ---------------------------------------------------------------- dialogs

    private static boolean canShowDialog(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /** A message dialog with an OK button. */
    public static void customDialog(Context context, String title, String message) {
        if (!canShowDialog(context)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A yes/no question; the action runs on yes. */
    public static void customActionDialog(Activity activity, Context context, String title, String message, final Runnable onYes) {
        Context dialogContext = (activity != null) ? activity : context;
        if (!canShowDialog(dialogContext)) {
            return;
        }
        new AlertDialog.Builder(dialogContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onYes != null) {
                            onYes.run();
                        }
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * A list of options, each with its icon (when not 0) and text; a tap closes the list and runs
     * the option's action.
     */
    public static void customContextMenu(final Context context, final List<ContextMenuItem> contextMenuItemList) {
        if (!canShowDialog(context) || contextMenuItemList == null) {
            return;
        }
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());

        ArrayAdapter<ContextMenuItem> adapter = new ArrayAdapter<ContextMenuItem>(context, 0, contextMenuItemList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(context);
                ContextMenuItem item = getItem(position);
                row.setText(item.getOption());
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding);
                row.setCompoundDrawablePadding(padding);
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIconDrawableId(), 0, 0, 0);
                return row;
            }
        };

        new AlertDialog.Builder(context)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Runnable runnable = contextMenuItemList.get(which).getRunnable();
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                })
                .show();
    }

    /** Shows a non-cancelable "loading" progress dialog and returns it for dismissing. */
    public static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    // ---------------------------------------------------------------- views

    /**
     * Fades the view's alpha from fromAlpha to toAlpha over duration ms; the view is visible
     * while it fades and gets the given visibility at the end.
     */
    public static void fadeAnimation(final View view, float fromAlpha, final float toAlpha, int duration, final int visibilityAtEnd) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE && visibilityAtEnd != View.VISIBLE) {
            // Nothing to fade out.
            view.setVisibility(visibilityAtEnd);
            return;
        }
        view.setAlpha(fromAlpha);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(toAlpha).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibilityAtEnd);
                if (visibilityAtEnd != View.VISIBLE) {
                    // A later plain setVisibility(VISIBLE) shows the view again.
                    view.setAlpha(1f);
                }
            }
        });
    }

    /** The bold app font from the assets (cached). */
    public static Typeface getCustomFontBold(Context context) {
        if (customFontBold == null) {
            if (context == null) {
                return Typeface.DEFAULT_BOLD;
            }
            try {
                customFontBold = Typeface.createFromAsset(context.getAssets(), BOLD_FONT_PATH);
            } catch (RuntimeException e) {
                Log.e("Error", "Font asset not found: " + BOLD_FONT_PATH);
                return Typeface.DEFAULT_BOLD;
            }
        }
        return customFontBold;
    }

    /** Hides the soft keyboard of the activity's focused view. */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            hideKeyboard(activity, activity.getCurrentFocus());
        }
    }

    /** Hides the soft keyboard shown for the view (or for the activity's window). */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else if (activity.getWindow() != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /** Focuses the view and shows the soft keyboard for it. */
    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ---------------------------------------------------------------- checks

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // ---------------------------------------------------------------- dates

    private static SimpleDateFormat serverDateFormat() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }

    /** Parses a server date in the device's zone, moved by hours; null when it cannot be read. */
    private static Date parseShifted(String date, int hours) {
        if (date == null) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(serverDateFormat().parse(date));
            calendar.add(Calendar.HOUR, hours);
            return calendar.getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** Now on the device, as "yyyy-MM-dd HH:mm:ss". */
    public static String getNowAsFormatted() {
        return serverDateFormat().format(new Date());
    }

    /** The device's time zone id (such as "Europe/Berlin"), sent as system_time_zone. */
    public static String appTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Hours to add to a time of the given zone (a TimeZone id such as "UTC", or an offset such as
     * "+03:00") to get the device's local time. 0 when the zone is missing.
     */
    public static int timeZoneDifferenceBetween(String timeZone) {
        if (timeZone == null || timeZone.trim().isEmpty()) {
            return 0;
        }
        String id = timeZone.trim();
        if (id.startsWith("+") || id.startsWith("-")) {
            id = "GMT" + id;
        }
        long now = System.currentTimeMillis();
        int difference = TimeZone.getDefault().getOffset(now) - TimeZone.getTimeZone(id).getOffset(now);
        return Math.round(difference / 3600000f);
    }

    /** The date moved by hours, in the same format; the input unchanged when it cannot be read. */
    public static String addHoursToDateString(String date, int hours) {
        Date shifted = parseShifted(date, hours);
        return (shifted != null) ? serverDateFormat().format(shifted) : date;
    }

    /**
     * A short display form of a server date moved by timeZoneDifference hours: the time for
     * today, weekday and time within the last week, day and month this year, else the full date.
     */
    public static String dateFormatter(Context context, String date, int timeZoneDifference) {
        Date shifted = parseShifted(date, timeZoneDifference);
        if (shifted == null) {
            return (date != null) ? date : "";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(shifted);
        Calendar now = Calendar.getInstance();
        String pattern;
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (now.getTimeInMillis() - then.getTimeInMillis() < 6L * 24 * 3600000) {
            pattern = "EEE HH:mm";
        } else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            pattern = "d MMM";
        } else {
            pattern = "d MMM yyyy";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(shifted);
    }

    /** A long display form, such as "Mon, 4 March 2019 18:30", of a date moved by hours. */
    public static String dateBeautifier(Context context, String date, int timeZoneDifference) {
        Date shifted = parseShifted(date, timeZoneDifference);
        if (shifted == null) {
            return (date != null) ? date : "";
        }
        return new SimpleDateFormat("EEE, d MMMM yyyy HH:mm", Locale.getDefault()).format(shifted);
    }

    /**
     * Time left until a photo sent at date (moved by timeZoneDifference hours) expires after
     * lifetimeHours: "5h" from an hour up, "12m" below, "0m" once expired.
     */
    public static String findRemainingTime(Context context, String date, int timeZoneDifference, int lifetimeHours) {
        Date shifted = parseShifted(date, timeZoneDifference);
        if (shifted == null) {
            return "";
        }
        long remaining = shifted.getTime() + lifetimeHours * 3600000L - System.currentTimeMillis();
        if (remaining <= 0) {
            return "0m";
        }
        if (remaining >= 3600000L) {
            return (remaining / 3600000L) + "h";
        }
        return Math.max(1, remaining / 60000L) + "m";
    }
}
