// Stand-in for the Facebook SDK's LoginButton (a sign-in service that can't be had here): logged
// out, a tap opens the Facebook login screen for a result; logged in, it clears the token.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";

    private String[] permissions = {};

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showState(AccessToken.getCurrentAccessToken());
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                showState(currentAccessToken);
            }
        };
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    // Here a tap while logged in clears the token at once; the SDK's button by
                    // default asks the user to confirm the logout first.
                    AccessToken.setCurrentAccessToken(null);
                    return;
                }
                Context c = getContext();
                while (!(c instanceof Activity)) {
                    c = ((ContextWrapper) c).getBaseContext();
                }
                Intent login = new Intent(LOGIN_ACTION).putExtra("permissions", permissions);
                ((Activity) c).startActivityForResult(login, CallbackManager.LOGIN_REQUEST_CODE);
            }
        });
    }

    private void showState(AccessToken token) {
        setText(token == null ? "Log in with Facebook" : "Log out");
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.callback = callback;
    }
}
