/*
 * Lets a user log in with a username and password, ask the server to send a forgotten login, or
 * open registration. Both server calls start a JSONTask with this activity as its listener and a
 * process code that getRequestObject and parseResult switch on. A successful login, or a
 * registration reported back through onActivityResult, returns RESULT_OK to the caller and closes
 * the screen. On login the credentials are stored both in the application fields and in KeyStore.
 */
package selrolor.kultur.thisted;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;


import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.providers.KeyStore;

import org.json.JSONObject;

public class LoginActivity extends CultureActivity implements JSONCallBackListener  {

	/**
	 * Filled from the form when the login request is built, and saved only if the server accepts
	 * them.
	 */
	String username;
	String password;
	
	/**
	 * Request code for the registration screen; it is only compared with requestCode in
	 * onActivityResult, so sharing the value 1 with LOGIN_PROCESS does not clash.
	 */
	static final int REGISTER_INTENT = 1;
	static final int LOGIN_PROCESS = 1;
	/**
	 * Text from the forgot-login dialog, set just before the forgot task starts so
	 * getRequestObject can read it.
	 */
	String forgotLogin=null;
	
	static final int FORGOT_PROCESS = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.login);
		
		ImageView backButton = (ImageView) findViewById(R.id.login_back_button);
		backButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				finish();
			}
		});
				
		Button createUser = (Button) findViewById(R.id.login_create_user);
		createUser.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
    		    Intent register = new Intent(v.getContext(), RegistrationActivity.class);
    		    startActivityForResult(register, REGISTER_INTENT);
            }
		});
		
		Button loginButton = (Button) findViewById(R.id.login_login);
		loginButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	// This handler reads no fields; the login body is built in getRequestObject for
            	// LOGIN_PROCESS.
            	JSONTask loginTask = new JSONTask(LoginActivity.this,"Logger ind",LOGIN_PROCESS);
            	loginTask.execute();
            }
		});
		
		Button forgotButton = (Button) findViewById(R.id.login_forgot);
		forgotButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
        		// The inflated layout's root is the text field for the username or email
        		LayoutInflater factory = LayoutInflater.from(LoginActivity.this);
        		final View textEntryView = factory.inflate(R.layout.login_forgot_field, null);
        		Dialog dialog = new AlertDialog.Builder(LoginActivity.this)
        		    .setTitle("Indtast brugenavn eller email")
        		    .setView(textEntryView)
        		    .setPositiveButton("Send login", new DialogInterface.OnClickListener() {
        		        public void onClick(DialogInterface dialog, int whichButton) {
        		        	EditText forgotField=(EditText)textEntryView;
        		        	// Trimmed before it is stored, so surrounding spaces never reach the
        		        	// request.
        		        	forgotLogin = forgotField.getText().toString().trim();
                        	JSONTask forgotTask = new JSONTask(LoginActivity.this,"Kontrollerer med server",FORGOT_PROCESS);
                        	forgotTask.execute();
        		        }
        		    })
        		    .setNegativeButton("Annuller", new DialogInterface.OnClickListener() {
        		        // Nothing to do: an AlertDialog dismisses itself when one of its buttons
        		        // is pressed.
        		        public void onClick(DialogInterface dialog, int whichButton) {
        		        }
        		    })
        		    .create();
        		dialog.show();
            	
            }
		});
	}
	
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, 
		    Intent data) {
		// Registration has already saved the new user, so a successful result is passed on as this
		// screen's own RESULT_OK and login is skipped; a cancelled registration leaves the login
		// form open.
		if(requestCode == REGISTER_INTENT && resultCode == RESULT_OK) {
		    Toast.makeText(this, "Velkommen til Mit Thy " + CultureApplication.username , Toast.LENGTH_SHORT).show();		    
		    setResult(RESULT_OK);
		    finish();
		}
	}

	

	@Override
	public JSONObject getRequestObject(int process) {
		
		// Stays null for any process code other than the two handled, or if building the JSON
		// fails.
		JSONObject object=null;
		
		switch(process) {
		case LOGIN_PROCESS:
			
			EditText usernameField = (EditText)findViewById(R.id.login_username_field);
			EditText passwordField = (EditText)findViewById(R.id.login_password_field);
			
			// The username is trimmed, but the password is kept exactly as typed, spaces included.
			username = usernameField.getText().toString().trim();
			password = passwordField.getText().toString();
			
			try {
				object = new JSONObject();
				object.put("password",password);
				object.put("username", username);
				object.put("action","loginProfile");
				object.put("deviceId", CultureApplication.deviceId);
			}
			catch(Exception e) {
				Log.e("JSON", "Login request" , e);
				object = null;
			}
			break;
		case FORGOT_PROCESS:
			try {

				object = new JSONObject();
				object.put("username",forgotLogin);
				object.put("action","forgotPassword");
				object.put("deviceId", CultureApplication.deviceId);
			}
			catch(Exception e) {
				Log.e("JSON", "Login request" , e);
				object = null;
			}
			break;

		}
		return object;
	}

	@Override
	public void parseResult(JSONObject result,int process,Object bgOutputInfo) {
		
		// A null result gets only the connection-failure message.
		if(result==null) {
			Toast.makeText(this.getApplicationContext(), "Der kunne ikke oprettes forbindelse" ,Toast.LENGTH_LONG).show();
			return;
		}

		boolean valid=false;
		JSONObject alertJSON = null;
		
		switch(process) {
		case LOGIN_PROCESS:
			// A server Alert takes precedence: its message is shown and the valid flag is never
			// read.
			if((alertJSON=result.optJSONObject("Alert")) != null) {
				Toast.makeText(this.getApplicationContext(), ""+ alertJSON.optString("message") ,Toast.LENGTH_LONG).show();
				break;
			}
			
			// optBoolean yields false when the key is missing, so a reply without it counts as a
			// failed login.
			valid = result.optBoolean("valid");
			
			if(valid) {
				// Credentials go both to the in-memory application fields and to persistent
				// storage; a missing id is saved as the string "-1".
				CultureApplication.username = username;
				CultureApplication.password = password;
				KeyStore.putValue("culture_username", username, this);
				KeyStore.putValue("culture_password", password, this);
				KeyStore.putValue("culture_user_id", ""+ result.optLong("id",-1) , this);
				
			    Toast.makeText(this, "Velkommen til Mit Thy " + CultureApplication.username, Toast.LENGTH_SHORT).show();		    
			    // Tells the activity that started this one that a user is now logged in.
			    setResult(RESULT_OK);
			    finish();
			}
			else {
				Toast.makeText(this.getApplicationContext(), "Brugernavn eller password er forkert" ,Toast.LENGTH_SHORT).show();
			}
			break;
		case FORGOT_PROCESS:
			
			// For this process only an Alert message is shown; any other reply gives no feedback.
			if((alertJSON=result.optJSONObject("Alert")) != null) {
				Toast.makeText(this.getApplicationContext(), ""+ alertJSON.optString("message") ,Toast.LENGTH_LONG).show();
			}
			
			break;
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Analytics session lasting from onStart to onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	/**
	 * Returns no extra data, and parseResult ignores its third argument.
	 */
	@Override
	public Object parseResultInBackground(JSONObject result, int process) {
		return null;
	}

}
