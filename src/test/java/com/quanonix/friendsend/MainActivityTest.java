/*
 * Checks MainActivity's first screen and its Nearby button under Robolectric, with no login done.
 */
package com.quanonix.friendsend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensLoggedOutWithAnUntargetedAd() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Logged out: the bump button is gone, the login button is centred, the ad is requested
        // with gender 0 (untargeted), and App_Became_Active is the only analytics event.
        assertEquals(View.GONE, activity.findViewById(R.id.bump_button).getVisibility());
        Button login = (Button) activity.findViewById(R.id.authButton);
        assertEquals("Log in with Facebook", login.getText().toString());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) login.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_IN_PARENT));
        assertEquals(Arrays.asList("loadAd gender=0"), LoginTest.messages("Ads"));
        assertEquals(Arrays.asList("logEvent App_Became_Active"), LoginTest.messages("FirebaseAnalytics"));
    }

    @Test
    public void nearbyButtonStartsNearbyActivityForResult() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.nearby_button).performClick();

        // This takes the intent off the queue; it must name NearbyActivity and carry request code
        // 99.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NearbyActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(99, started.requestCode);
        // Building NearbyActivity from that same intent checks that it starts without error.
        Robolectric.buildActivity(NearbyActivity.class, started.intent).setup();
    }
}
