// Stand-in for play-services-location's LocationServices (the fused location client's work is done by the
// Google Play services app, which no machine here has): the clients read Android's LocationManager, and
// API lets the real GoogleApiClient connect at once without Play services.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                               GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
                    // failedListener and settings are ignored, so this connection can never fail;
                    // the real API reports a failure through the OnConnectionFailedListener when
                    // the Google Play services app is missing or cannot connect.
                    return new LocalClient(context, looper, callbacks);
                }
            }, new Api.ClientKey<LocalClient>());

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) { return new FusedLocationProviderClient(activity); }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) { return new FusedLocationProviderClient(context); }

    public static SettingsClient getSettingsClient(Activity activity) { return new SettingsClient(activity); }

    public static SettingsClient getSettingsClient(Context context) { return new SettingsClient(context); }

    /** The API's connection: needs no service; binds and connects at once, on the client's looper. */
    static final class LocalClient implements Api.Client {
        private final Context context;
        private final Looper looper;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private volatile boolean connected;

        LocalClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.context = context;
            this.looper = looper;
            this.callbacks = callbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            // Success is always reported, a posted turn after connect is called; the binding
            // report goes out before connected is set and onConnected runs, so isConnected is
            // already true inside onConnected.
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    connected = true;
                    callbacks.onConnected(null);
                }
            });
        }

        @Override public void disconnect() { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {}
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOut) { signOut.onSignOutComplete(); }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return context.getPackageName(); }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
