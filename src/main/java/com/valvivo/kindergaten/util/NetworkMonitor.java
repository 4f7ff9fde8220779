/*
 * Passes connectivity changes to registered listeners. On each broadcast, NetworkReceiver checks
 * whether an active network exists and is connected, then calls onNetworkConnected or
 * onNetworkDisconnected on each listener in the shared static list. Listeners stay in the list
 * until removeListener is called.
 */
package com.valvivo.kindergaten.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {

    /**
     * A plain ArrayList, so a listener added twice is notified twice, and removeListener drops one
     * occurrence per call.
     */
    private static List<OnNetworkChangedListener> mListenerList = new ArrayList<OnNetworkChangedListener>();

    public static interface OnNetworkChangedListener {
        public void onNetworkConnected();
        public void onNetworkDisconnected();
    }

    public static void addListener(OnNetworkChangedListener listener) {
        mListenerList.add(listener);
    }

    public static void removeListener(OnNetworkChangedListener listener) {
        mListenerList.remove(listener);
    }

    public static class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Having no active network at all counts as disconnected.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Listeners are notified on every connectivity broadcast, connected or not, and null
            // entries are skipped.
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                for (OnNetworkChangedListener onNetworkChangedListener : mListenerList) {
                    if (onNetworkChangedListener != null)
                        onNetworkChangedListener.onNetworkConnected();
                }

            } else {
                for (OnNetworkChangedListener onNetworkChangedListener : mListenerList) {
                    if (onNetworkChangedListener != null)
                        onNetworkChangedListener.onNetworkDisconnected();
                }
            }
        }
    }

}
