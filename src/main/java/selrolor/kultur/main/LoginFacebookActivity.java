/*
 * Login screen offering three ways in: username and password, Facebook through the Facebook SDK
 * session, and account creation, plus a forgot-password dialog. Each server exchange is a JSONTask
 * tagged with one of the process ids, and the same id picks the branch in getRequestObject, which
 * builds the request, and in parseResult, which handles the answer. Fields such as username,
 * password, forgotLogin and facebookAccessToken are filled while building a request and read again
 * when its answer arrives. A successful login stores the user data in CultureApplication and
 * KeyStore, sets RESULT_OK and finishes. Every lifecycle call is forwarded to the
 * UiLifecycleHelper so the Facebook session follows the activity.
 */
package selrolor.kultur.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import selrolor.kultur.thisted.FlurryAgent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.R;
import selrolor.kultur.thisted.RegistrationActivity;

import org.json.JSONObject;

public class LoginFacebookActivity extends CultureActivity implements JSONCallBackListener{
	//Threading processes
	static final int LOGIN_PROCESS = 1;
	/**
	 * Ids passed to JSONTask and switched on in getRequestObject and parseResult; they must stay
	 * distinct or a response would be handled by the wrong branch.
	 */
	static final int FORGOT_PROCESS = 2;
	static final int LOGIN_PROCESS_FACEBOOK = 3;
	
	//User data sent in the login requests
	String username;
	/**
	 * Captured from the text fields when the login request is built, so the values saved on
	 * success are exactly the ones the server accepted.
	 */
	String password;
	/**
	 * Taken from the active session when the Facebook request is built and saved to
	 * CultureApplication and KeyStore only if the server answers valid.
	 */
	String facebookAccessToken;
	
	//Username or e-mail entered in the forgot password dialog
	String forgotLogin = null;
	
	//Facebook login
	private UiLifecycleHelper uiHelper;
	
	//Request codes 
	static final int REGISTER_INTENT = 1;
	
	/**
	 * Both point to this activity once onCreate has run.
	 */
	Activity mActivity;
	Context mContext;
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_facebook);
        mContext = this;
        mActivity  = this;
        // The callback field is initialised at declaration, so it is already set when the helper
        // is built here.
        uiHelper = new UiLifecycleHelper(this, callback);
    	// The helper gets the saved state so it can restore the Facebook session across
    	// recreation.
    	uiHelper.onCreate(savedInstanceState);
    	// Log the facebook key hash.
    	printKeyHash(this);
        setupView();
    }
    
    /**
     * Looks up this package's signing signatures, takes a SHA digest of each, Base64-encodes it
     * and logs it. Returns the encoding of the last signature, or null if the lookup or digest
     * throws, since every exception is caught and only logged.
     */
    @SuppressWarnings("deprecation")
	public static String printKeyHash(Activity context) {
    	String key = null;
        try {
        	//getPackageName() is YOUR android:name in manifest.xml
        	String packageName = context.getApplicationContext().getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    packageName, 
                    PackageManager.GET_SIGNATURES);
            
                Log.i("DEBUG_FACEBOOK_KEY", context.getApplicationContext().getPackageName());
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the encoded text with a newline, so the logged and returned
                // key carries it.
                key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.i("DEBUG_FACEBOOK_KEY", key);
            }
         
        } catch (PackageManager.NameNotFoundException e) {
        	Log.i("DEBUG_FACEBOOK_KEY", e.toString());

        } catch (NoSuchAlgorithmException e) {
        	Log.i("DEBUG_FACEBOOK_KEY", e.toString());
        } catch (Exception e) {
        	Log.i("DEBUG_FACEBOOK_KEY", e.toString());
        }
        return key;

    }
    
    /**
     * Setup the view
     */
    private void setupView(){
    	//Find views
    	final LoginButton authButton = (LoginButton)findViewById(R.id.authButton);
    	// Permissions must be set before the button is clicked; the image button below triggers
    	// this LoginButton, so both paths ask for profile and e-mail.
    	authButton.setReadPermissions(Arrays.asList("public_profile", "email"));
    	ImageView backButton = (ImageView)findViewById(R.id.login_back_button);
    	ImageView btnFacebook = (ImageView)findViewById(R.id.btn_login_facebook);
    	TextView loginButton = (TextView)findViewById(R.id.btn_login);
    	TextView createUser = (TextView)findViewById(R.id.btn_create_user);
    	TextView forgotPassword = (TextView)findViewById(R.id.btn_forgot_password);
    	
    	//Set button listeners
    	//Back button
    	backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	//Login button
    	loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Start thread to login
				JSONTask loginTask = new JSONTask(LoginFacebookActivity.this, getString(R.string.logger_ind), LOGIN_PROCESS );
				loginTask.execute();
			}
		});
    	//create user button
    	createUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent register = new Intent(v.getContext(), RegistrationActivity.class);
				// The answer comes back in onActivityResult under REGISTER_INTENT.
				startActivityForResult(register, REGISTER_INTENT);
			}
		});
    	//Facebook button
    	btnFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				authButton.performClick();
			}
		});
    	forgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(LoginFacebookActivity.this);
				// The root of this layout is cast to EditText when the dialog is confirmed, so the
				// layout's root view must be that EditText.
				final View textEntryView = factory.inflate(R.layout.login_forgot_field, null);
				AlertDialog forgotDialog = new AlertDialog.Builder(LoginFacebookActivity.this)
		        .setTitle(R.string.indtast_brugenavn_eller_email)
		        .setView(textEntryView)
		        .setPositiveButton(R.string.send_login, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Stored in a field because the FORGOT_PROCESS request is built later from
		            	// it; an empty entry is still sent.
		            	forgotLogin = ((EditText)textEntryView).getText().toString().trim();
		            	//Start thread to send mail to user
		            	JSONTask forgotTask = new JSONTask(LoginFacebookActivity.this, getString(R.string.kontrollerer_med_server), FORGOT_PROCESS);
		            	forgotTask.execute();
		            }
		        })
		        .setNegativeButton(R.string.annuller, new DialogInterface.OnClickListener() {
		            // Empty handler; the dialog simply closes.
		            public void onClick(DialogInterface dialog, int whichButton) {

		            }
		        })
		        .create();
				forgotDialog.show();
			}
		});
    }

	@Override
	public void onResume() {
		super.onResume();
	    // For scenarios where the main activity is launched and user
	    // session is not null, the session state change notification
	    // may not be triggered. Trigger it if it's open/closed.
	    Session session = Session.getActiveSession();
	    if (session != null &&
	           (session.isOpened() || session.isClosed()) ) {
	        // Passing the current state means an already open session sends a Facebook login
	        // request again on each resume.
	        onSessionStateChange(session, session.getState(), null);
	    }
	    uiHelper.onResume();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The helper must see every result so a Facebook login that returns here can complete.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    Session.getActiveSession();
	    //When you are done at the register screen
	    if(requestCode == REGISTER_INTENT && 
	    		resultCode == RESULT_OK){
	    	//Make a message hello
	    	Toast.makeText(this, getString(R.string.velkommen_til_kultur)+" "+CultureApplication.username, Toast.LENGTH_SHORT).show();
	    	//Send away result code
			setResult(RESULT_OK);
	    	//Exit this window
	    	finish();
	    }
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Callback registration
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	/**
	 * Helper function to logout of facebook
	 * @param context of the application
	 */
	public static void callFacebookLogout(Context context) {
	    Session session = Session.getActiveSession();
	    if (session != null) {

	        if (!session.isClosed()) {
	            session.closeAndClearTokenInformation();
	        }
	    } else {

	        session = new Session(context);
	        Session.setActiveSession(session);

	        session.closeAndClearTokenInformation();

	    }

	}
	
	/**
	 * An opened state starts the Facebook login request against the server; a closed state does
	 * nothing.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (state.isOpened()) {
	        // Nen fra facebook - svar ved success
	    	// Starter en ny thread
	    	JSONTask loginTask = new JSONTask(this, getString(R.string.logger_ind), LOGIN_PROCESS_FACEBOOK);
			loginTask.execute();
	    }
	    else if (state.isClosed()) {
	        // Nen fra facebook - svar ved fejl
	    }
	}

	@Override
	public JSONObject getRequestObject(int processId) {
		JSONObject request = null;
		switch(processId){
		case LOGIN_PROCESS:
			//Login normal
			Log.i("JSON", "In Log in process normal request");
			//Parse text fields to string
			EditText usernameField = (EditText)findViewById(R.id.login_username_field);
			EditText passwordField = (EditText)findViewById(R.id.login_password_field);
			username = usernameField.getText().toString().trim();
			// The password is not trimmed, unlike the username, so leading or trailing spaces are
			// sent.
			password = passwordField.getText().toString();
			//Add content to JSON objects
			try{
				request = new JSONObject();
				request.put("password", password);
				request.put("username", username);
				request.put("action", "loginProfile");
				request.put("deviceId", CultureApplication.deviceId);
			} catch (Exception e) { Log.e("JSON", "Login request", e); request = null;}
			break;
		case FORGOT_PROCESS:
			try {
				request = new JSONObject();
				// Holds whatever was typed in the dialog, which may be a username or an e-mail.
				request.put("username", forgotLogin);
				request.put("action", "forgotPassword");
				request.put("deviceId", CultureApplication.deviceId);
			} catch (Exception e) {
				Log.e("JSON", "Login request", e);
				request = null;
			}
			break;
		case LOGIN_PROCESS_FACEBOOK:
			Log.i("JSON", "In Log in process facebook request");
			// Facebook 
			Session session = Session.getActiveSession();
			// Read from the active session, which this branch expects to be open since only an
			// opened state starts this process.
			facebookAccessToken = session.getAccessToken();
			try{
				request = new JSONObject();
				request.put("facebook_access_token", facebookAccessToken);
				request.put("action", "loginProfile");
				request.put("deviceId", CultureApplication.deviceId);
				Log.i("JSON", "Log in request built");
			} catch(Exception e ){Log.e("JSON", "Login request", e); request = null;}
		default: break;
		}
		return request;
	}

	@Override
	public void parseResult(JSONObject result, int processId, Object parsedData) {
		if(result == null){
			Toast.makeText(getApplicationContext(), R.string.der_kunne_ikke_oprettes_forbindelse, 
					Toast.LENGTH_LONG).show();
			return;
		}
		JSONObject alert;
		boolean valid;
		switch(processId){
		case LOGIN_PROCESS:
			//The host answer to login with normal method
			Log.i("JSON", "In Log in process normal response");
			//If there is any alert
			alert = result.optJSONObject("Alert");
			if(alert != null){
				Toast.makeText(getApplicationContext(), ""+alert.optString("message") , 
						Toast.LENGTH_LONG).show();
				return;
			}
			//If this is a valid password and login name
			valid = result.optBoolean("valid");
			if(valid){
				//We logged on, continue and set the editText fields as held
				CultureApplication.username = username;
				CultureApplication.password = password;
				//And put the data in the keystore
				KeyStore.putValue("culture_username", username, this);
				KeyStore.putValue("culture_password", password, this);
				// optLong falls back to -1, so a response without an id stores the text "-1".
				KeyStore.putValue("culture_user_id", ""+result.optLong("id", -1l), this);
				//Make a message hello
		    	Toast.makeText(this, getString(R.string.indhold_hentet_velkommen_til_kultur)+" "+CultureApplication.username, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				//Finish this activity
				finish();
			}else{
				Toast.makeText(getApplicationContext(), R.string.brugernavn_eller_password_er_forkert, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		// Only alerts are shown; an answer without one closes nothing and shows no message.
		case FORGOT_PROCESS:
			//The host answer to the forgot password request
			//If there is any alert
			alert = result.optJSONObject("Alert");
			if(alert != null){
				Toast.makeText(getApplicationContext(), ""+alert.optString("message") , 
						Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case LOGIN_PROCESS_FACEBOOK:
			Log.i("JSON", "In Log in process facebook response");
			//If there is any alert
			alert = result.optJSONObject("Alert");
			if(alert != null){
				Toast.makeText(getApplicationContext(), ""+alert.optString("message") , 
						Toast.LENGTH_LONG).show();
				return;
			} 
			//If there is no alert and validation has succeded
			valid = result.optBoolean("valid");
			if(valid){
				Log.v("JSON", "Response from facebook received");
				//We logged on, continue and keep the access token, name and session key
				CultureApplication.facebookAccessToken = facebookAccessToken;
				// The display name comes from the server response, not from a field on this
				// screen; optString gives an empty string when it is absent.
				CultureApplication.username = result.optString("name");
				CultureApplication.sessionKey = result.optString("session_key");
				//And put the data in the keystore
				KeyStore.putValue("culture_facebook_access_token", facebookAccessToken, this);
				KeyStore.putValue("culture_username", result.optString("name"), this);
				KeyStore.putValue("culture_session_key", ""+result.optString("session_key"), this);
				KeyStore.putValue("culture_user_id", ""+result.optLong("id", -1l), this);
				//Make a message hello
		    	Toast.makeText(this, getString(R.string.indhold_hentet_velkommen_til_kultur)+" "+CultureApplication.username, Toast.LENGTH_SHORT).show();
				// Same outcome as a normal login: the caller gets RESULT_OK.
				setResult(RESULT_OK);
				finish();
			}else{
				Toast.makeText(getApplicationContext(), R.string.brugernavn_eller_password_er_forkert, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public Object parseResultInBackground(JSONObject result, int processId) {
		return null;
	}

	@Override
	public Context getContext() {
		return this;
	}
	
	/**
	 * Flurry activation
	 */
	@Override
	  public void onStart()
	  {
	    super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	  }
	  
	  /**
	 * Flurry deactivation
	 */
	@Override
	  public void onStop()
	  {
	   super.onStop();

	   FlurryAgent.onEndSession(this);
	  }
}
