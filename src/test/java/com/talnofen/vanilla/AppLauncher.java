/*
 * Runs the single launch method as a JUnit test from a plain main, so the launcher activity comes
 * up in Robolectric the same way it would under a test runner. launch resolves that activity
 * through the package manager and builds it through its full setup lifecycle. It then lets the app
 * settle and prints the visible part of the window's view tree, one indented line per view,
 * through the recursive print.
 */
package com.talnofen.vanilla;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, as a launcher does: the activity that the manifest's
 * MAIN/LAUNCHER filter names, then prints each visible view of the first screen. Not a test:
 * scripts/start-app.sh runs its main().
 */
public class AppLauncher extends HostTest {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        // A failure's full stack trace goes to standard error, so a launch that throws is visible
        // without a JUnit report.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when the run had no failure, and 1 otherwise, which gives a
        // calling script something to check.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Only the first matching activity is used. With no MAIN/LAUNCHER match, get(0) throws
        // IndexOutOfBoundsException, and the run ends with status 1.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setClassName turns the launcher intent into an explicit one for the resolved class.
        // setup drives the activity through create, start, resume and visible before get returns
        // it.
        Activity activity = Robolectric.buildActivity(activityClass, launcher.setClassName(context, info.activityInfo.name)).setup().get();
        TestSupport.settle(2000);
        // If the activity started another one while setting up or settling, the header reports
        // that. The tree printed below is still the first activity's own window.
        Activity shown = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity() == null ? activity : null;
        System.out.println("Screen: " + (shown != null ? activityClass.getName() : "another activity was started"));
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree. Each printed line is
     * the indent, the simple class name, "#" plus the id's entry name when an id is set, and the
     * quoted text for any TextView subclass, for example `  Button #send "Send"`. Children are two
     * spaces deeper than their parent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
