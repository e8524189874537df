/*
 * Keeps a Wi-Fi network callback registered for as long as the service is alive. Each time a Wi-Fi
 * network becomes available, it queues a remote update check on SystemUpdateService, marked as
 * running in the background. The callback is registered in onCreate and removed in onDestroy.
 */
package com.android.fiioupdate.online.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.fiioupdate.online.receiver.SystemUpdateReceiver;

public class UpdateNetworkService extends Service {
    private static final String TAG = "FiiOUpdate";
    public UpdateNetworkService() {}
    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here and unregistering in onDestroy limits callbacks to the service's
        // lifetime.
        registerNetworkCallback(this);
        Log.i(TAG, "create : "+UpdateNetworkService.class.getSimpleName());
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkCallback(this);
    }

    /**
     * 网络状态回调
     */
    ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            // isBootCompleted is only logged; the check is queued whatever its value.
            Log.e(TAG, "NetWork onAvailable >>>>>>>>>>> isBootCompleted : "+ SystemUpdateReceiver.isBootCompleted);
            Intent intent = new Intent(UpdateNetworkService.this.getApplicationContext(), SystemUpdateService.class);
            intent.putExtra(SystemUpdateService.COMMAND, SystemUpdateService.COMMAND_CHECK_REMOTE_UPDATING);
            intent.putExtra("background",true);
            // Each Wi-Fi network that becomes available queues one more check, so several networks
            // or reconnects give several checks.
            SystemUpdateService.enqueueWork(UpdateNetworkService.this.getApplicationContext(),intent);

        }
        @Override
        public void onLosing(@NonNull Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }
    };

    /**
     * 注册网络回调
     */
    private void registerNetworkCallback(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        //连接了WIFI
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The request matches Wi-Fi transport only. Registering also reports a Wi-Fi network that
        // is already connected, so a check can be queued right after the service starts.
        cm.registerNetworkCallback(builder.build(), mNetworkCallback);
    }

    /**
     * 取消注册网络回调
     */
    private void unregisterNetworkCallback(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the same callback object that was registered, which the connectivity service needs
        // in order to find and remove it.
        cm.unregisterNetworkCallback(mNetworkCallback);
    }
}
