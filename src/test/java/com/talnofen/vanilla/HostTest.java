package com.talnofen.vanilla;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.ContentProvider;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the job tests: what a device does for an installed app before its first screen, and that
 * Robolectric leaves out: it starts the manifest's content providers (the Facebook SDK initialises
 * itself in one) and gives the app a native library folder (Fresco's loader reads it). Each test is a
 * new install with new folders, so the FileProvider's cached roots of an earlier test are dropped.
 * The screens a test starts are ended after it, so that none stays on the bus or a socket for the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected final Context context = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void startHost() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        context.getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Ends the screen after the test, last started first. */
    protected <T extends Activity> ActivityController<T> endAfter(ActivityController<T> screen) {
        screens.add(0, screen);
        return screen;
    }

    /** Creates, starts and resumes the screen, and ends it after the test. */
    protected <T extends Activity> T start(ActivityController<T> screen) {
        return endAfter(screen.setup()).get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }
}
