package com.quarafen.taxicollectif.Stats;

import android.text.TextUtils;

/**
 * One statistics event of an issue, as the statistics web service takes it.
 */
public class StatsMessage {
    protected String[] mFields;

    /**
     * @param   issueId issue the event belongs to
     * @param   pageId page of the issue, "0" for the issue itself
     * @param   eventType kind of event (18: the app player has loaded)
     * @param   platform platform of the player ("2": Android app)
     * @param   userId user, "0" when unknown
     * @param   details further values of the event, in the web service's order
     */
    public StatsMessage(String issueId, String pageId, int eventType, String platform, String userId, String... details) {
        mFields = new String[] {"issueId", issueId, "pageId", pageId, "eventType", String.valueOf(eventType),
                "platform", platform, "userId", userId, "details", TextUtils.join(";", details)};
    }

    /// Names of the message's fields, each followed by its value.
    public String[] getFields() {
        return mFields;
    }
}
