package com.quarafen.taxicollectif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ConnectivityReceiver class receiving the intent sent by Android when the
 * network status has changed.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Method called upon receiving the intent related to network status change.
     *
     * @param   context context of the activity
     * @param   intent intent broadcasted by Android
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PlayerActivity playerActivity = PlayerActivity.getActivity();
        if (playerActivity != null) {
            playerActivity.updateNetworkStatus();
        }
    }

}
