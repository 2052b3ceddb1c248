// Stand-in for the Facebook SDK sample's login button: a sign-in service, kept plain. A tap asks
// the session to sign in, which fails here.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(final Activity activity, final Facebook facebook) {
        setText(facebook.isSessionValid() ? "Logged in" : "Login");
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap with a valid session does nothing, while the sample's button logs out.
                if (!facebook.isSessionValid()) {
                    facebook.authorize(activity);
                }
            }
        });
    }
}
