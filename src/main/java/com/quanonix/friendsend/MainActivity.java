/*
 * Runs the main screen: a Facebook login carried through to Firebase, a bump button that waits for
 * a physical bump and opens the matched friend's Facebook link, and a banner ad. Login runs
 * through loginUserWithToken and then fetchFacebookInfoWithUser, which stores the profile under
 * the user's database record and keeps the gender for ad targeting. The bump button shows a
 * cancellable dialog and starts BumpUtils. The BumpUtils listener set in onCreate replaces that
 * dialog with a "Connecting" one and closes it on success or failure. onPause stops detection, and
 * onResume restarts it while mWaitingForBump is true.
 */
package com.quanonix.friendsend;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
    private ImageButton mBumpButton;

    static final int NEARBY_RESULT_CODE = 0;
    static final int PARSE_LOGIN_CODE = 0;

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    /**
     * Each show overwrites this reference; dismissProgressDialog closes whichever dialog it holds
     * and clears it.
     */
    private ProgressDialog progressDialog;

    /**
     * Receives the login results that onActivityResult forwards.
     */
    private CallbackManager mCallbackManager;
    private LoginButton mLoginButton;
    private AccessTokenTracker mAccessTokenTracker;

    // True from a tap on the bump button until a bump is detected or the dialog is cancelled.
    private boolean mWaitingForBump = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mBumpButton = (ImageButton) findViewById(R.id.bump_button);
        mBumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two trailing booleans make the dialog indeterminate and cancellable;
                // cancelling clears the wait flag so onResume does not restart detection.
                progressDialog = ProgressDialog.show(MainActivity.this, "", "Please Bump Your Device With Another FriendSend User To Continue.", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    d.dismiss();

                    mWaitingForBump = false;
                    BumpUtils.stopBumpDetection();
                }
                });
                // The flag lets onResume restart detection after a pause while the dialog is still
                // up.
                mWaitingForBump = true;
                BumpUtils.startBumpDetection();
            }

        });

        mCallbackManager = CallbackManager.Factory.create();

        mLoginButton = (LoginButton)findViewById(R.id.authButton);
        // The email permission is what lets the Graph request return the email field stored later.
        mLoginButton.setReadPermissions("email", "public_profile");

        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {

                // When the Facebook token goes away, Firebase is signed out too and the screen
                // returns to its logged-out layout.
                if(currentAccessToken == null) {
                    FirebaseAuth.getInstance().signOut();
                    layoutViewForUser(null);

                }
            }
        };

        mLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token becomes a Firebase credential, so the Firebase account
                // is tied to the Facebook login.
                AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());

                loginUserWithToken(credential);
            }

            @Override
            public void onCancel() {
                // A cancel and an error both leave the logged-out layout.
                layoutViewForUser( null);
            }

            @Override
            public void onError(FacebookException error) {
                layoutViewForUser( null);
            }
        });

        // ref is already set by its field initializer. Each new activity instance becomes
        // BumpUtils' context and listener.
        BumpUtils.setup(this, ref, new BumpUtils.BumpListener() {
            public void onBumpUtilsDidDetectBump() {
                // Clearing the flag here stops onResume from restarting detection once a bump has
                // been taken.
                mWaitingForBump = false;
                Runnable runnable = new Runnable() {
                    public void run() {
                        dismissProgressDialog();

                        // A finishing activity is not given a new dialog.
                        if (!MainActivity.this.isFinishing()) {
                            progressDialog = ProgressDialog.show(MainActivity.this, "", "Connecting...", true);
                        }
                    }
                };

                // Each callback posts its work to the main looper, so dialog and activity calls
                // run on the UI thread whatever thread BumpUtils calls from.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(runnable);
            }

            @Override
            public void onBumpDidSucceedWithFacebookID(final String facebookID, final String facebookLink) {
                Runnable runnable = new Runnable() {
                    public void run() {

                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("bump_success", null);

                        // Opens the matched user's link only when it is an http or https URL.
                        handleFacebookLink(facebookLink);

                        dismissProgressDialog();
                    }
                };

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(runnable);
            }

            @Override
            public void onBumpDidFailWithError(Exception e) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        // Either failure type only logs an event and closes the dialog; the
                        // exception is not shown to the user.
                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("bump_failed", null);

                        dismissProgressDialog();
                    }
                };

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(runnable);
            }
        });

        loadNewAd();
    }

    private void loginUserWithToken(AuthCredential credential) {
        // The dialog stays up through sign-in and the Graph request; it closes on sign-in failure
        // or when fetchFacebookInfoWithUser finishes.
        progressDialog = ProgressDialog.show(MainActivity.this, "", "Logging in...", true);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            dismissProgressDialog();
                            return;
                        }
                        fetchFacebookInfoWithUser(task.getResult().getUser());
                    }
                });
    }

    /**
     * Asks the Graph API for the current token's profile and writes its id, link, name, email and
     * gender under users/<uid>.
     */
    private void fetchFacebookInfoWithUser(final FirebaseUser user) {
        /* make the API call */
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        // The layout switches to the signed-in form even if the profile fetch
                        // fails, because the Firebase sign-in has already succeeded.
                        layoutViewForUser( user);
                        // A failed request answers no object.
                        if (object == null) {
                            dismissProgressDialog();
                            return;
                        }
                        try {
                            DatabaseReference userRef = ref.child("users");

                            final String kFBID = getString(R.string.kFacebookId);
                            final String kFBLink = getString(R.string.kFacebookLink);
                            final String kName = getString(R.string.kFullName);
                            final String kEmail = getString(R.string.kEmail);
                            final String kGender = getString(R.string.kGender);

                            // Stored for ad targeting, and the ad is reloaded below. If any
                            // requested field is missing, getString throws, nothing is written and
                            // the catch closes the dialog.
                            gender = object.getString(kGender);

                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put(kFBID, object.getString("id"));
                            result.put(kFBLink, object.getString("link"));
                            result.put(kName, object.getString("name"));
                            result.put(kEmail, object.getString("email"));
                            result.put(kGender, object.getString("gender"));

                            // A Firebase user created from Facebook may have no email; in that
                            // case the Facebook email is copied in.
                            if(user.getEmail() == null) {
                                user.updateEmail(object.getString("email"));
                            }

                            if(userRef.child(user.getUid()) != null) {
                                // updateChildren sets only these keys and keeps the record's other
                                // keys, such as the last bump time.
                                userRef.child(user.getUid()).updateChildren(result);
                            } else {
                                userRef.setValue(result);
                            }

                            // Reloads the ad now that the gender is known.
                            loadNewAd();

                            dismissProgressDialog();
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                            dismissProgressDialog();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // first_name and last_name are fetched but not stored.
        parameters.putString("fields", "id, name, first_name, last_name, email, gender, link");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Closes whatever dialog progressDialog holds and clears the reference in finally, so a second
     * call does nothing. Dismissing a dialog whose window is gone can throw
     * IllegalArgumentException, which is ignored.
     */
    private void dismissProgressDialog() {
        try
        {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        catch (IllegalArgumentException e)
        {
            // nothing
        }
        catch(final Exception e)
        {
            // Handle or log or ignore
        }
        finally
        {
            progressDialog = null;
        }
    }

    /**
     * Stays empty until the Graph profile sets it; any value other than male or female leaves the
     * ad untargeted.
     */
    private String gender = "";
    /**
     * Database root, used for user records and passed to BumpUtils.setup.
     */
    private DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    private void loadNewAd()
    {
        AdView mAdView = (AdView) findViewById(R.id.adView);

        AdRequest.Builder adBuilder = new AdRequest.Builder();

        // Example: "female" sets GENDER_FEMALE, while the default "" sets no gender.
        if(gender.equals("male"))
            adBuilder.setGender(AdRequest.GENDER_MALE);
        else if(gender.equals("female"))
            adBuilder.setGender(AdRequest.GENDER_FEMALE);


        AdRequest adRequest = adBuilder.build();

        mAdView.loadAd(adRequest);
    }

    private void handleFacebookLink(String link) {
        // A null link or a non-web link is dropped, so only http or https URIs reach a view
        // intent.
        if (link == null) {
            return;
        }
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // BROWSABLE limits the handlers to those that accept links opened from a browser.
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(i);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        FirebaseAnalytics.getInstance(this).logEvent("App_Became_Active", null);

        // The layout follows the current Firebase user, so a returning signed-in user sees the
        // bump button.
        layoutViewForUser(FirebaseAuth.getInstance().getCurrentUser());

        // Resumes the wait for a bump that onPause stopped.
        if (mWaitingForBump) {
            BumpUtils.startBumpDetection();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Sensor listening stops whenever the activity leaves the foreground; mWaitingForBump
        // records whether to resume it.
        BumpUtils.stopBumpDetection();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Ends the token-change callbacks set up in onCreate.
        mAccessTokenTracker.stopTracking();
    }

    /**
     * With no user, the bump button is hidden and login is centred. Otherwise the bump button is
     * shown and login moves to the bottom.
     */
    private void layoutViewForUser(FirebaseUser user)
    {
        // A new params object on each call, so rules from the other layout do not carry over.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These margins are in pixels.
        params.setMargins(20, 20, 20, 20);

        if(user == null)
        {
            mBumpButton.setVisibility(View.GONE);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        }
        else
        {
            mBumpButton.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }

        mLoginButton.setLayoutParams(params);
    }

    public void onNearbyClicked(View v)
    {
        Intent intent = new Intent(this, NearbyActivity.class);
        // The result comes back through onActivityResult.
        startActivityForResult(intent, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding lets the LoginButton callback registered in onCreate receive the Facebook
        // login result.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

    }
}
