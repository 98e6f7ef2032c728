// Stand-in for com.facebook.widget.LoginButton of the Facebook Android SDK 3.x: only the members
// that LoginFacebookActivity and its layout use.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

/**
 * A button whose click signs in: it opens the active session, or a new one when there is none
 * or it is closed.
 */
public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session == null || session.isClosed()) {
					session = new Session(getContext());
					Session.setActiveSession(session);
				}
				if (!session.isOpened())
					session.open();
			}
		});
	}

	/**
	 * The stand-in's sign-in grants whatever is asked for, so the list is not kept.
	 */
	public void setReadPermissions(List<String> permissions) {
	}
}
