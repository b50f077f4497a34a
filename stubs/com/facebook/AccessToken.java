// Stand-in for the Facebook SDK's AccessToken (a sign-in service that can't be had here): the
// token of the account that the login screen answered with, carrying that account's Graph fields.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AccessToken {
    static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();
    private static AccessToken current;

    final Bundle fields;

    AccessToken(Bundle fields) {
        this.fields = fields;
    }

    public String getToken() {
        return "token-" + fields.getString("id");
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Tells every AccessTokenTracker made so far. */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(trackers)) {
            tracker.onCurrentAccessTokenChanged(old, token);
        }
    }
}
