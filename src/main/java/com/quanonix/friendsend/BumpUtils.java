/*
 * Detects a physical bump from the accelerometer, then looks in a Firebase database for another
 * user who bumped at about the same moment. setup must run first: it creates the shared instance
 * that every other static call uses. startBumpDetection clears the detection state and registers
 * for sensor events, and onSensorChanged passes each reading through smoothing, a ten-sample
 * window and a peak test. On a peak, didDetectBump stops the sensor and stores the bump time under
 * the current user, and once that write completes startFindingFriends queries users with a nearby
 * time. Results go to the BumpListener given to setup or setBumpListener.
 */
package com.quanonix.friendsend;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Vibrator;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class BumpUtils implements SensorEventListener {
    /**
     * Callbacks arrive in this order: first a detected bump, then either a match carrying the
     * other user's Facebook id and link, or a failure carrying MultipleMatchesException or
     * BumpTimeoutException.
     */
    public interface BumpListener {
        void onBumpUtilsDidDetectBump();
        void onBumpDidSucceedWithFacebookID(String id, String fbLink);
        void onBumpDidFailWithError(Exception e);
    }

    /**
     * Holds the single instance. The detection state further down is static, so it belongs to the
     * class and is cleared by resetBumpChecking.
     */
    private static BumpUtils sharedInstance = null;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Context mContext;

    private BumpListener mListener = null;
    protected BumpUtils() {}

    /**
     * Database root; user records are read and written under its "users" child.
     */
    private DatabaseReference mRef;

    /**
     * Only the first call makes the instance and keeps its reference. Each call hands the context
     * and listener to the newest caller, such as an activity recreated after a rotation. Start and
     * setBumpListener dereference sharedInstance and must not run before this.
     */
    public static void setup(Context c, DatabaseReference ref, BumpListener listener) {
        if(sharedInstance == null) {
            sharedInstance = new BumpUtils();
            sharedInstance.mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
            sharedInstance.mAccelerometer = sharedInstance.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sharedInstance.mRef = ref;
        }
        sharedInstance.mContext = c;
        sharedInstance.mListener = listener;
    }

    public static void startBumpDetection() {
        // Clearing first means readings from an earlier session cannot complete a window or a peak
        // in this one.
        sharedInstance.resetBumpChecking();
        sharedInstance.mSensorManager.registerListener(sharedInstance, sharedInstance.mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public static void stopBumpDetection() {
        // Any exception is swallowed, including the NullPointerException raised when setup has not
        // run, so onPause and the bump handler can call this freely.
        try {
            sharedInstance.mSensorManager.unregisterListener(sharedInstance);
        } catch (Exception e) {
            // nothing
        }
    }

    public static void setBumpListener(BumpListener listener) {
        sharedInstance.mListener = listener;
    }

    /**
     * Time from System.currentTimeMillis at the last detected bump; the friend search looks 2000
     * ms either side of it.
     */
    private long lastBumpedDate;

    /**
     * A non-static inner class, so it is created inside an instance method; it is reported when
     * more than two users fall in the search window.
     */
    public class MultipleMatchesException extends Exception
    {
        //Parameterless Constructor
        public MultipleMatchesException() {}

        //Constructor that accepts a message
        public MultipleMatchesException(String message)
        {
            super(message);
        }
        public MultipleMatchesException(String message, Throwable cause)
        {
            super(message, cause);
        }
        public MultipleMatchesException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Reported when 5000 ms pass with no match and no multiple-match failure.
     */
    public class BumpTimeoutException extends Exception
    {
        //Parameterless Constructor
        public BumpTimeoutException() {}

        //Constructor that accepts a message
        public BumpTimeoutException(String message)
        {
            super(message);
        }
        public BumpTimeoutException(String message, Throwable cause)
        {
            super(message, cause);
        }
        public BumpTimeoutException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Runs only after this user's bump time is written. Example: a bump at 1,000,000 ms queries
     * users whose last bump lies between 998,000 and 1,002,000, a range that includes this user's
     * own record.
     */
    private void startFindingFriends() {
        final DatabaseReference bumpedRef = mRef.child("users");

        // The value listener fires again each time the set of users in this range changes, until
        // it is removed.
        final Query query = bumpedRef.orderByChild(mContext.getString(R.string.kLastBumped)).startAt(lastBumpedDate-2000L).endAt(lastBumpedDate+2000L);
        // Set once this search has reported, so that its timeout reports nothing more.
        final boolean[] reported = {false};

        final ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                final Iterable<DataSnapshot> snaps = dataSnapshot.getChildren();
                // At most two records means this user plus at most one other; the own record is
                // skipped by comparing its email with the signed-in user's. With no records, or
                // only the own one, nothing is reported and the timeout decides.
                if (snaps != null && dataSnapshot.getChildrenCount() <= 2) {
                    for (DataSnapshot snapshot : snaps) {
                        final String email = snapshot.child(mContext.getString(R.string.kEmail)).getValue(String.class);
                        final String fbID = snapshot.child(mContext.getString(R.string.kFacebookId)).getValue(String.class);
                        final String fbLink = snapshot.child(mContext.getString(R.string.kFacebookLink)).getValue(String.class);

                        if(email != null && FirebaseAuth.getInstance().getCurrentUser() != null && !email.equals(FirebaseAuth.getInstance().getCurrentUser().getEmail())) {
                            // Removing the listener stops later updates from reporting; the loop
                            // still finishes the current snapshot.
                            query.removeEventListener(this);
                            reported[0] = true;
                            mListener.onBumpDidSucceedWithFacebookID(fbID, fbLink);
                        }
                    }
                } else if(snaps != null && dataSnapshot.getChildrenCount() > 2){
                    query.removeEventListener(this);
                    reported[0] = true;
                    mListener.onBumpDidFailWithError(new MultipleMatchesException());
                }

            }

            // A cancelled query reports nothing here; reported stays false, so the timeout still
            // reports BumpTimeoutException.
            @Override
            public void onCancelled(final DatabaseError databaseError) {
            }
        };

        query.addValueEventListener(listener);

        // Handler() binds to the calling thread's looper, which must exist.
        Handler handler = new Handler();
        // After 5000 ms the query listener is removed and, unless the search has reported, a
        // BumpTimeoutException is reported.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!reported[0]) {
                    mListener.onBumpDidFailWithError(new BumpTimeoutException());
                }
                query.removeEventListener(listener);
            }
        }, 5000);
    }

    private void didDetectBump() {
        if(mListener != null) {
            mListener.onBumpUtilsDidDetectBump();
        }

        // Stopping before the database work keeps further readings from raising a second bump
        // while this one is being matched.
        stopBumpDetection();

        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrate for 500 milliseconds
        vibrator.vibrate(500);

        lastBumpedDate =  System.currentTimeMillis();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user nothing is written and no search starts, so the listener gets
        // no callback after onBumpUtilsDidDetectBump.
        if(user != null) {
            DatabaseReference ref = mRef.child("users").child(user.getUid());
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put(mContext.getString(R.string.kLastBumped), lastBumpedDate);
            // The search starts in the completion callback, whatever databaseError holds, so the
            // query runs after the new time is written.
            ref.updateChildren(result, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    startFindingFriends();
                }
            });
        }
    }


    /**
     * Double.MAX_VALUE marks a value not yet set; == comparisons work because the sentinel is
     * stored unchanged.
     */
    private static final Double DOUBLE_EMPTY = Double.MAX_VALUE;
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;

    /**
     * Exponentially smoothed acceleration; x at DOUBLE_EMPTY means no reading has arrived yet.
     */
    private static vec_d3 smooth = new vec_d3(DOUBLE_EMPTY, 0.0, 0.0);

    /**
     * Weights the old value by fac. Example with fac 0.9: x = 0.2 and x_new = 1.2 give 0.18 + 0.12
     * = 0.30.
     */
    static private double SMOOTH_IP(double x, double x_new, double fac) {
        return(fac*x + (1 - fac)*x_new);
    }

    static
    int RECENT_COUNT = 10;
    /**
     * Ring buffer of the last RECENT_COUNT smoothed vectors; ptr is the next slot to write.
     */
    static vec_d3[] recent = new vec_d3[RECENT_COUNT];
    static int ptr = 0;
    static Boolean gotEnoughData = false;
    static
    double var_smoothed = DOUBLE_EMPTY;

    /**
     * Minimum smoothed variation for a peak to count as a bump, in the units of the scaled
     * readings.
     */
    static double THRESHOLD_IMPULSE = 0.5;

    /**
     * Puts every piece of detection state back in its empty form, including the peak history.
     */
    private void resetBumpChecking() {
        smooth = new vec_d3(DOUBLE_EMPTY, 0.0, 0.0);
        recent = new vec_d3[RECENT_COUNT];
        ptr = 0;
        gotEnoughData = false;
        var_smoothed = DOUBLE_EMPTY;
        varSmoothed_last = DOUBLE_EMPTY;
        varSmoothed_preLast = DOUBLE_EMPTY;
    }

    /**
     * The two previous var_smoothed values, kept to spot a local peak.
     */
    static
    double varSmoothed_last = DOUBLE_EMPTY;
    static
    double varSmoothed_preLast = DOUBLE_EMPTY;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each axis is negated and divided by 10; the float cast drops precision before the value
        // widens back to double.
        double ax = (float)(-1.0*event.values[0]/10.0);
        double ay = (float)(-1.0*event.values[1]/10.0);
        double az = (float)(-1.0*event.values[2]/10.0);

        // The first reading only seeds the smoothing and is not stored in the window.
        if( smooth.x == DOUBLE_EMPTY) {
            smooth.x = ax;
            smooth.y = ay;
            smooth.z = az;
        } else {
            smooth.x = SMOOTH_IP(smooth.x, ax, 0.9);
            smooth.y = SMOOTH_IP(smooth.y, ay, 0.9);
            smooth.z = SMOOTH_IP(smooth.z, az, 0.9);

            vec_d3 newSmooth = new vec_d3(smooth.x, smooth.y, smooth.z);

            recent[ptr] = newSmooth;
            ptr++;
            // Wrapping to 0 means all ten slots hold data; until then the window still has null
            // slots, and the min/max loop must not run.
            if( ptr == RECENT_COUNT ) {
                ptr = 0;
                gotEnoughData = true;
            }

            if ( gotEnoughData ) {
                // Starting min and max at the current value changes nothing, because that value is
                // also in the window.
                vec_d3 min = new vec_d3(smooth.x, smooth.y, smooth.z);
                vec_d3 max = new vec_d3(smooth.x, smooth.y, smooth.z);
                for (int i = 0; i < RECENT_COUNT; i++) {
                    min.x = Math.min(min.x, recent[i].x);
                    min.y = Math.min(min.y, recent[i].y);
                    min.z = Math.min(min.z, recent[i].z);

                    max.x = Math.max(max.x, recent[i].x);
                    max.y = Math.max(max.y, recent[i].y);
                    max.z = Math.max(max.z, recent[i].z);
                }

                // Range of each axis over the window; the length of this vector is the variation.
                // Example: ranges of 0.3, 0.4 and 0 give 0.5.
                vec_d3 V = new vec_d3( max.x - min.x, max.y - min.y, max.z - min.z );

                double variation = Math.sqrt(V.x * V.x + V.y * V.y + V.z * V.z);

                if (var_smoothed == DOUBLE_EMPTY) {
                    var_smoothed = variation;
                } else {
                    var_smoothed = SMOOTH_IP(var_smoothed, variation, 0.9);

                    // The next two smoothed values only fill last and preLast, so the peak test
                    // first runs on the third smoothed value.
                    if (varSmoothed_last == DOUBLE_EMPTY) {
                        varSmoothed_last = var_smoothed;
                    } else if (varSmoothed_preLast == DOUBLE_EMPTY) {
                        varSmoothed_preLast = varSmoothed_last;
                        varSmoothed_last = var_smoothed;
                    } else {
                        // A bump is a local maximum above THRESHOLD_IMPULSE. Example: preLast
                        // 0.45, last 0.62 and current 0.58 trigger a bump; a last of 0.48 would
                        // not.
                        if ( (varSmoothed_last > varSmoothed_preLast) &&
                                (varSmoothed_last > var_smoothed) &&
                                (varSmoothed_last > THRESHOLD_IMPULSE) ) {
                            didDetectBump();
                        }

                        // The history shifts even after a bump; didDetectBump has unregistered the
                        // listener, and startBumpDetection resets the state anyway.
                        varSmoothed_preLast = varSmoothed_last;
                        varSmoothed_last = var_smoothed;
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing
    }
}
