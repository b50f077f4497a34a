// Stand-in for the Facebook SDK's AccessTokenTracker (a sign-in service that can't be had here):
// told of every change of the current AccessToken from its construction until stopTracking.
package com.facebook;

public abstract class AccessTokenTracker {
    public AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    public void stopTracking() {
        AccessToken.trackers.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
