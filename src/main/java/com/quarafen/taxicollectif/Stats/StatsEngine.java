package com.quarafen.taxicollectif.Stats;

import android.content.Context;
import android.util.Log;

import com.quarafen.taxicollectif.Helpers.Helper;

/**
 * Sends the statistics messages to the statistics web service.
 */
public class StatsEngine {
    protected String mStatsUrl;
    protected boolean mIsEnabled;
    protected boolean mIsDebugMode;

    /**
     * @param   context context of the activity
     * @param   statsUrl address of the statistics web service
     * @param   isEnabled whether messages are sent at all
     * @param   isDebugMode whether each message is logged
     */
    public StatsEngine(Context context, String statsUrl, boolean isEnabled, boolean isDebugMode) {
        mStatsUrl = statsUrl;
        mIsEnabled = isEnabled;
        mIsDebugMode = isDebugMode;
    }

    /**
     * Sends a message, on a background thread when asked (always from the UI thread).
     */
    public void transmitMessage(final StatsMessage message, boolean inBackground) {
        if (!mIsEnabled || mStatsUrl == null) {
            return;
        }
        Runnable sending = new Runnable() {
            public void run() {
                try {
                    boolean isSent = Helper.postForm(mStatsUrl, message.getFields());
                    if (mIsDebugMode) Log.d("Standalone iPC", "Statistics message sent: " + isSent);
                } catch (Exception e) {
                    Log.e("Standalone iPC", "Cannot send statistics: " + e.getMessage());
                }
            }
        };
        if (inBackground) {
            new Thread(sending).start();
        } else {
            sending.run();
        }
    }
}
