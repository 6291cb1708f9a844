/*
 * Reports offline when there is no active network (getActiveNetworkInfo gives null) or when that
 * network is not connected; HomeViewModel checks it before every session request.
 */
package mds.dragonlords.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
