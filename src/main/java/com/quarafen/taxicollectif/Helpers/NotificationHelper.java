package com.quarafen.taxicollectif.Helpers;

import android.content.Context;

import java.io.IOException;

/**
 * Keeps the push notifications' registration id, and subscribes it on the iPC web service.
 */
public class NotificationHelper {
    private static final String PROPERTY_REG_ID = "RegistrationId";

    public static String getRegistrationId(Context context) {
        return Helper.getSettings(context).getString(PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationId(Context context, String regId) {
        Helper.getSettings(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /// Subscribes the device (its registration id) to the notifications.
    public static boolean addNotificationWithToken(String token, String wsUrl) throws IOException {
        return Helper.postForm(wsUrl, "action", "addNotificationWithToken", "token", token, "platform", "android");
    }

    /// Subscribes the device to the notifications of one issue.
    public static boolean addNotificationForIssueId(String token, int issueId, String wsUrl) throws IOException {
        return Helper.postForm(wsUrl, "action", "addNotificationForIssueId", "token", token, "issueId", String.valueOf(issueId));
    }
}
