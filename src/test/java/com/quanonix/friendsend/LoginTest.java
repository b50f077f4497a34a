/*
 * Tests MainActivity's Facebook login under Robolectric. A login screen answer is fed back through
 * onActivityResult, and the test checks the Firebase user, the profile written under users/<uid>,
 * the layout and the ad targeting. Its static helpers also serve BumpTest and MainActivityTest:
 * account builds an answer, answerLogin plays the whole login, read fetches a database value once
 * and messages collects log lines by tag. The @Before method clears the Facebook token so each
 * test opens logged out.
 */
package com.quanonix.friendsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private MainActivity activity;
    private View bumpButton;

    /** A Facebook account's Graph fields, as the login screen answers them; gender may be left out. */
    static Intent account(String id, String gender) {
        // The extras become the token's Graph fields, and a me request answers only the fields
        // present, so leaving gender out makes one requested field missing.
        Intent fields = new Intent().putExtra("id", id).putExtra("name", "User " + id)
                .putExtra("email", id + "@example.com").putExtra("link", "https://www.facebook.com/" + id);
        return gender == null ? fields : fields.putExtra("gender", gender);
    }

    /** Taps the login button and answers the login screen that it opens. */
    static void answerLogin(MainActivity activity, int resultCode, Intent data) {
        activity.findViewById(R.id.authButton).performClick();
        // peek leaves the login intent queued, which is why BumpTest clears started activities
        // afterwards; receiveResult hands the answer to the activity's onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, resultCode, data);
        // The Graph answer is posted to the main looper, so nothing after the token change happens
        // until this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DataSnapshot read(Query query) {
        // A one-slot array, because the anonymous listener can capture only effectively final
        // locals.
        final DataSnapshot[] read = new DataSnapshot[1];
        query.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
                // Removes itself after the first value, so later writes neither overwrite read[0]
                // nor pile up listeners.
                query.removeEventListener(this);
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Null if no value arrived during the idle.
        return read[0];
    }

    static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only the message text, so callers compare plain strings such as loadAd gender=2.
            messages.add(item.msg);
        }
        return messages;
    }

    @Before
    public void openLoggedOut() {
        // A token left set would start the activity logged in.
        AccessToken.setCurrentAccessToken(null);
        activity = Robolectric.setupActivity(MainActivity.class);
        bumpButton = activity.findViewById(R.id.bump_button);
    }

    @Test
    public void loginStoresTheProfileAndShowsTheBumpButton() {
        answerLogin(activity, Activity.RESULT_OK, account("1", "female"));

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("1@example.com", user.getEmail());
        DataSnapshot profile = read(FirebaseDatabase.getInstance().getReference().child("users/" + user.getUid()));
        assertEquals("1", profile.child("facebookId").getValue(String.class));
        assertEquals("https://www.facebook.com/1", profile.child("facebookLink").getValue(String.class));
        assertEquals("User 1", profile.child("fullName").getValue(String.class));
        assertEquals("1@example.com", profile.child("email").getValue(String.class));
        assertEquals("female", profile.child("gender").getValue(String.class));
        // A female account gives ad gender 2 (GENDER_FEMALE), shows the bump button and moves the
        // login button to the bottom from its logged-out centre.
        assertEquals(View.VISIBLE, bumpButton.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.authButton).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        List<String> ads = messages("Ads");
        assertEquals("loadAd gender=2", ads.get(ads.size() - 1));
        // The Logging in... dialog is dismissed once the profile is stored.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void accountWithoutAFieldStoresNothingAndClosesTheDialog() {
        // With gender left out, Firebase sign-in still happens, since getCurrentUser is used
        // below, but no profile is written at all.
        answerLogin(activity, Activity.RESULT_OK, account("2", null));

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNull(read(FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid())).getValue(Object.class));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Logging in...", shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelledOrFailedLoginLaysOutForNoUser() {
        // Forcing the button visible first shows that the cancel, and then the error, is what
        // hides it again.
        bumpButton.setVisibility(View.VISIBLE);
        answerLogin(activity, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, bumpButton.getVisibility());

        bumpButton.setVisibility(View.VISIBLE);
        // An error extra counts as an error even with RESULT_OK, and then no Firebase user is
        // signed in.
        answerLogin(activity, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals(View.GONE, bumpButton.getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void loginButtonLogsOutOfFacebookAndFirebase() {
        answerLogin(activity, Activity.RESULT_OK, account("3", "male"));
        List<String> ads = messages("Ads");
        // A male account gives gender 1 (GENDER_MALE).
        assertEquals("loadAd gender=1", ads.get(ads.size() - 1));

        // While logged in, a tap clears the Facebook token; the app must then also sign out of
        // Firebase and hide the bump button.
        activity.findViewById(R.id.authButton).performClick();

        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, bumpButton.getVisibility());
    }
}
