/*
 * Registers a new account from a username, an email, two password fields and a terms button.
 * Clicking create runs validateAndSet, which checks the input in a fixed order and fills the
 * username, email and password fields. Only then must the terms button be checked before a
 * JSONTask with REG_PROCESS is started. getRequestObject sends those fields as a signup request.
 * parseResult either shows the server's error messages or stores the new credentials and finishes
 * with RESULT_OK.
 */
package selrolor.kultur.thisted;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;


import java.util.Iterator;
import java.util.regex.Pattern;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.providers.KeyStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationActivity extends CultureActivity implements JSONCallBackListener {

	String username;
	String password;
	String email;
	static final int REG_PROCESS = 1;
	/**
	 * True once a click has landed on the already checked terms button; the checked-change
	 * listener resets it, which is what lets a second click uncheck the button.
	 */
	boolean alreadyChecked=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		super.setContentView(R.layout.registration);

		// Used as the toast context inside the create button's listener.
		mContext = this;

		ImageView backButton = (ImageView) findViewById(R.id.uc_back_button);
		backButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				finish();
			}
		});

		final RadioButton radioButton = (RadioButton) findViewById(R.id.register_accept_terms);
		
		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.register_accept_group);
		View.OnClickListener radio_listener = new View.OnClickListener() {
		    public void onClick(View v) {
		        // A click on the already checked button unchecks it
		        if (((v.getId()==radioGroup.getCheckedRadioButtonId())&&alreadyChecked)) {
		        	radioGroup.clearCheck();
		        }
		        else
		        	alreadyChecked=true;
		    }
		};
		
		CompoundButton.OnCheckedChangeListener radio_check_listener=new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				alreadyChecked = false;
			}
			
		};
		
		radioButton.setOnCheckedChangeListener(radio_check_listener);
		radioButton.setOnClickListener(radio_listener);
		
		Button regButton = (Button) findViewById(R.id.uc_user_create);
		regButton.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
            	boolean valid = validateAndSet();
            	if(valid) {
            		
                	// The terms are checked only after all field checks pass, so field errors are
                	// reported first.
                	if(!radioButton.isChecked()) {
                		Toast.makeText(mContext, "Accepter brugerbetingelserne for at oprette dig" , 
    			    	    		Toast.LENGTH_SHORT).show();
                		return;	
                	}
                    
                	JSONTask regTask = new JSONTask(RegistrationActivity.this,"Opretter bruger",REG_PROCESS);
                	regTask.execute();
            	}
            }
		});
		
		// Rendered from HTML, and the link movement method makes the embedded link respond to
		// taps.
		radioButton.setText( Html.fromHtml("Jeg accepterer <a href=\"http://www.terms-host.example/app/disclaimer.html\">brugerbetingelserne</a> for Mit Thy")); 
		radioButton.setMovementMethod(LinkMovementMethod.getInstance());
	}

	Context mContext;

	/**
	 * Stops at the first failure with a toast and returns false: username of at least two
	 * characters, then email format, then matching passwords, then password length.
	 */
	private boolean validateAndSet() {
		boolean valid=false;
		
		EditText usernameField = (EditText)findViewById(R.id.uc_username_field);
		username = usernameField.getText().toString().trim();
		
		// Length is measured after trimming, so " a " counts as one character and fails.
		if(username.length()  < 2) {
			Toast.makeText(this, "Brugernavn skal være mindst to karakterer", Toast.LENGTH_SHORT).show();
			return valid;
		}

		EditText emailField = (EditText)findViewById(R.id.uc_email_field);

		email = emailField.getText().toString().trim();

		Pattern p = Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");
		if(! p.matcher(email.trim()).matches()) {
			Toast.makeText(this, "Ugyldig email", Toast.LENGTH_SHORT).show();
			return valid;
		}
		
		EditText passwordField = (EditText)findViewById(R.id.uc_password_field);
		EditText repeatPasswordField = (EditText)findViewById(R.id.uc_repeat_password_field);

		String pwd = passwordField.getText().toString();
		String repeatPwd = repeatPasswordField.getText().toString();

		// A mismatch is reported before length, so "ab" against "abc" gives the mismatch message,
		// not the length one.
		if(!pwd.equals(repeatPwd)) {
			Toast.makeText(this, "Adgangskoderne er ikke ens", Toast.LENGTH_SHORT).show();
			return valid;
		}
		
		if(pwd.length()  < 4) {
			Toast.makeText(this, "Adgangskoden skal indeholde mindst fire tegn", Toast.LENGTH_SHORT).show();
			return valid;
		}
		
		valid=true;
		// Only the password is assigned at the end; username and email are already set even when a
		// later check fails.
		this.password = pwd;
		
		return valid;
	}

	/**
	 * Ignores the process code, as REG_PROCESS is the only one started here.
	 */
	@Override
	public JSONObject getRequestObject(int whichProcess) {

		JSONObject object = null;

		try {
			object = new JSONObject();
			object.put("password",password);
			object.put("username", username);
			object.put("email", email);
			object.put("action","signup");
			object.put("deviceId", CultureApplication.deviceId);
		}
		catch(Exception e) {
			Log.e("JSON", "Login request" , e);
			object = null;
		}
		return object;
	}

	@Override
	public void parseResult(JSONObject result,int whichProcess,Object parsedValue) {
		
		JSONArray errors=null;
		
		try {
			// A reply with an errors array is treated as a failure whatever else it contains;
			// every value in every entry is joined into one toast, each followed by a blank line.
			if((errors=result.optJSONArray("errors")) != null) {
				String errorString = "";
				for(int i=0;i<errors.length();i++) {
					// Every entry must be an object; anything else throws and lands in the
					// generic-error branch below.
					JSONObject obj = (JSONObject) errors.get(i);
					Iterator keyIter = obj.keys();
					// Each key is removed after reading, so the object empties out
					while(obj.keys().hasNext()) {
						String name = keyIter.next().toString();
						String error = obj.getString(name);
						errorString +=error +"\n\n";
						keyIter.remove();
					}
				}
				Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		catch(Exception e) {
			// Also reached when result is null, since the first call on it throws inside the try.
			Log.e("JSON", "Reg error", e);
    		Toast.makeText(this, "Uhåndterbar fejl i registrering. prøv venligst senere", 
    	    		Toast.LENGTH_SHORT).show();
    		return;
		}
		
		// A missing success key reads as false and shows the generic error.
		boolean valid = result.optBoolean("success");
		if(valid) {		
			// Saves the new account as the logged-in user, with a missing id stored as "-1";
			// LoginActivity reads the RESULT_OK and skips its own login.
			KeyStore.putValue("culture_username", this.username, this);
			KeyStore.putValue("culture_password", this.password, this);
		    CultureApplication.username = this.username;
		    CultureApplication.password = this.password;
			KeyStore.putValue("culture_user_id", ""+ result.optLong("id",-1) , this);
			
			setResult(RESULT_OK);
			finish();
		}
		else {
    		Toast.makeText(this, "Uhåndterbar fejl i registrering. prøv venligst senere", 
    	    		Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Analytics session paired with onStop.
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
	 * Returns nothing, and parseResult never reads its third argument.
	 */
	@Override
	public Object parseResultInBackground(JSONObject result, int process) {
		return null;
	}
}
