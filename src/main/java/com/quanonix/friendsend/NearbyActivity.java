package com.quanonix.friendsend;

import android.support.v7.app.ActionBarActivity;

/**
 * Opened from MainActivity's Nearby button, for a result with request code 99.
 */
public class NearbyActivity extends ActionBarActivity {
}
