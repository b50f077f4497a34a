/*
 * Drives MainActivity's bump search end to end under Robolectric. It registers a fake
 * accelerometer, logs a user in through LoginTest's helpers and feeds hand-made sensor events. It
 * then checks the waiting dialog, the vibration, this user's lastBumped stamp, the page that opens
 * and the analytics events logged. The helpers use the sensors, accelerometer, controller and
 * activity fields, so they work only after the test has set these. The one test runs its scenarios
 * in order on shared database state, which is why stampsExpire pushes earlier users out of the
 * window before a scenario that must not see them.
 */
package com.quanonix.friendsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class BumpTest {
    /**
     * The users/<id> records that otherUserBumps writes to, and that the test reads this user's
     * stamp back from.
     */
    private final DatabaseReference users = FirebaseDatabase.getInstance().getReference().child("users");
    /**
     * These four are set at the start of the test; activity is replaced after the recreate, so
     * later helpers act on the new instance.
     */
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Another device's user, stamped as bumping now. */
    private void otherUserBumps(String id, String link) {
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("email", id + "@example.com");
        user.put("facebookId", id);
        user.put("facebookLink", link);
        // Real wall-clock milliseconds, the same clock the test uses to judge this user's own
        // stamp, so the other user counts as bumping now.
        user.put("lastBumped", System.currentTimeMillis());
        users.child(id).setValue(user);
    }

    /** Moves these users' stamps just outside the window of any bump from now on. */
    private void stampsExpire(String... ids) {
        for (String id : ids) {
            // Stamps 2001 ms back, one millisecond past the 2000 ms the test allows around a fresh
            // stamp, so bumps from now on no longer pair with these users; without this, a later
            // scenario would still see them as bumping.
            users.child(id).child("lastBumped").setValue(System.currentTimeMillis() - 2001);
        }
    }

    private void samples(int count, float x) {
        for (int i = 0; i < count; i++) {
            // A z of 9.8 keeps gravity on one axis at rest, and only x changes; each call hands
            // the event to every listener registered now, so with none registered it reaches
            // nothing.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0f, 9.8f}).build());
        }
    }

    /** Taps the bump button and jolts the device; gives the dialog that the tap showed. */
    private Dialog bump() {
        // The tap must come first: it shows the waiting dialog and registers the listener that the
        // samples reach.
        activity.findViewById(R.id.bump_button).performClick();
        // Taken before the jolt, because a match then shows a newer Connecting... dialog, which
        // getLatestDialog would return instead.
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Calm, jolt, calm: x at 40 for three samples between steady runs is the pattern the first
        // scenario shows to trigger, while 40 steady samples alone do not.
        samples(20, 0f);
        samples(3, 40f);
        samples(20, 0f);
        // Runs work posted to the main looper, such as database answers, so results are in place
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return waiting;
    }

    /** The analytics events logged since the last call. */
    private List<String> events() {
        List<String> events = LoginTest.messages("FirebaseAnalytics");
        // messages gives every log under the tag since the last clear, so clearing limits each
        // call to new events; it also drops the Ads lines.
        ShadowLog.clear();
        return events;
    }

    /** Lets the search's 5 s run out; a search that has already reported reports nothing more. */
    private void waitOutTheTimeout(String... expected) {
        // Advances the main looper's clock by the 5 s timeout so the delayed work runs; with no
        // arguments the search must log nothing more, and either way the dialog must end hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(expected), events());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bumpFindsTheOneOtherUserInTheWindow() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        // Added before the activity is built, so an accelerometer is present from the activity's
        // start.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Logs in account 1 so the bump flow can run; uid is that account's Firebase user, the key
        // its own stamp is written under.
        LoginTest.answerLogin(activity, Activity.RESULT_OK, LoginTest.account("1", "male"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Drops the login screen's intent and the events logged so far, so the checks below see
        // only what bumps cause.
        shadowOf(activity).clearNextStartedActivities();
        events();

        // Steady samples never trigger.
        activity.findViewById(R.id.bump_button).performClick();
        // Forty samples at rest: the dialog must stay up and cancelable, with no match attempted.
        samples(40, 0f);
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please Bump Your Device With Another FriendSend User To Continue.", shadowOf(dialog).getMessage());
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());

        // A jolt stamps this user and opens the one other user's page.
        otherUserBumps("2", "https://www.facebook.com/2");
        samples(3, 40f);
        samples(20, 0f);
        shadowOf(Looper.getMainLooper()).idle();
        // One jolt gives a single 500 ms vibration and unregisters the accelerometer, so the
        // trailing calm samples reach no listener.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(Collections.emptyList(), sensors.getListeners());
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertEquals("Connecting...", shadowOf((ProgressDialog) connecting).getMessage());
        // The Connecting... dialog was shown for the match and is already dismissed once the page
        // opens.
        assertFalse(connecting.isShowing());
        Long stamp = LoginTest.read(users.child(uid).child("lastBumped")).getValue(Long.class);
        // The app stamps this user's own lastBumped with the current time, within 2000 ms of now.
        assertTrue(Math.abs(stamp - System.currentTimeMillis()) < 2000);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.facebook.com/2", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The events are drained here, so the following waitOutTheTimeout expects nothing: a
        // search that has reported stays silent at its timeout.
        assertEquals(Arrays.asList("logEvent bump_success"), events());
        waitOutTheTimeout();
        stampsExpire("2");

        // A match that stamps after the search began.
        bump();
        // Nobody is in the window yet, so nothing opens; the search keeps listening.
        assertNull(shadowOf(activity).getNextStartedActivity());
        otherUserBumps("3", "https://www.facebook.com/3");
        // Lets the database deliver user 3's new stamp to the still-running search, which then
        // matches it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.facebook.com/3", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("logEvent bump_success"), events());
        waitOutTheTimeout();

        // Two others in the window cannot be told apart.
        otherUserBumps("4", "https://www.facebook.com/4");
        bump();
        assertEquals(Arrays.asList("logEvent bump_failed"), events());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitOutTheTimeout();
        stampsExpire("3", "4");

        // Nobody within 5 s.
        bump();
        // With both expired nobody matches: no event yet, and the dialog stays up until the
        // timeout logs bump_failed.
        assertEquals(Collections.emptyList(), events());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitOutTheTimeout("logEvent bump_failed");

        // A link that is not http or https opens nothing.
        otherUserBumps("5", "fb://profile/5");
        // The match is logged as a success, but a fb: link is not opened.
        bump();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("logEvent bump_success"), events());
        waitOutTheTimeout();

        // Cancelling the dialog stops the accelerometer.
        activity.findViewById(R.id.bump_button).performClick();
        // The tap registers exactly one listener; cancelling the dialog must remove it.
        assertEquals(1, sensors.getListeners().size());
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), sensors.getListeners());

        // Leaving the app while waiting stops the accelerometer, and coming back starts it again.
        activity.findViewById(R.id.bump_button).performClick();
        // Pausing and stopping while waiting unregisters the listener; restart and resume register
        // it again, and the final cancel leaves none for the next scenario.
        controller.pause().stop();
        assertEquals(Collections.emptyList(), sensors.getListeners());
        controller.restart().resume();
        assertEquals(1, sensors.getListeners().size());
        ShadowDialog.getLatestDialog().cancel();

        // After a rotation the bump reports to the new activity.
        activity = controller.recreate().get();
        // Drains whatever the recreation logged.
        events();
        stampsExpire("5");
        otherUserBumps("6", "https://www.facebook.com/6");
        // bump() returns the dialog from the tap, already dismissed because the match came during
        // the jolt's idle.
        assertFalse(bump().isShowing());
        assertEquals("https://www.facebook.com/6", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No events() call followed this bump, so its bump_success is checked here along with the
        // timeout.
        waitOutTheTimeout("logEvent bump_success");
    }
}
