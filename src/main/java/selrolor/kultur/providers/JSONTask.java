/*
 * Runs one JSON request to the web service off the UI thread and hands the reply to a
 * JSONCallBackListener, plus static HTTP and hashing helpers. onPreExecute may show a progress
 * dialog on the listener's Context. doInBackground asks the listener for the request, posts it
 * through JSONCall and lets the listener parse the reply on the worker thread. onPostExecute then
 * passes both results back and dismisses the dialog. processId goes to every listener call, so one
 * listener can tell several requests apart.
 */
package selrolor.kultur.providers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

import selrolor.kultur.thisted.CultureApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class JSONTask extends AsyncTask<Void, Void, JSONObject>{
	String android_id;
	/**
	 * Read once at class load from the kultur.server system property, falling back to a built-in
	 * host; the JSON path is appended either way.
	 */
	public static final String urlString = System.getProperty("kultur.server", "https://webservice.service.example") + "/plugins/app/json";
	JSONCallBackListener mListener;
	Dialog progressDialog;
	Context mContext;
	String loadText = null;
	/**
	 * Set on the worker thread by parseResultInBackground and passed to parseResult in
	 * onPostExecute; stays null when the reply is null or an exception occurs.
	 */
	Object data;
	boolean showDialog = true;
	int processId = -1;
	
	public JSONTask(JSONCallBackListener listener) {
		mListener = listener;
		mContext = mListener.getContext();
	}
	
	public JSONTask(JSONCallBackListener listener, String loadingText) {
		mListener = listener;
		mContext = mListener.getContext();
		loadText = loadingText;
	}
	
	public JSONTask(JSONCallBackListener listener, String loadingText, int processId) {
		mListener = listener;
		mContext = mListener.getContext();
		loadText = loadingText;
		this.processId = processId;
	}
	
	public JSONTask(JSONCallBackListener listener, boolean showDialog, int processId) {
		mListener = listener;
		mContext = mListener.getContext();
		this.showDialog = showDialog;
		this.processId = processId;
	}

	@Override
	protected void onPreExecute() {
		// Without loading text, a fixed placeholder message is shown; the dialog is indeterminate
		// and the user can cancel it.
		if (showDialog) {
			if(loadText == null) {
				progressDialog = ProgressDialog.show(mContext, "", "Loader...", true);				
			}else {
				progressDialog = ProgressDialog.show(mContext, "", loadText, true);				
			}
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}
	
	@Override
	protected JSONObject doInBackground(Void... actions) {
		JSONObject result = null;
		// JSONCall is initialized lazily with this task's Context before its first use.
		if (!JSONCall.isInitialized())
			JSONCall.initialize(mContext);

		try {
			JSONObject request = mListener.getRequestObject(processId);

			URL url = new URL(urlString);
			result = JSONCall.perform(mContext, url, request);
			if (result == null) {
				Log.i("JSON", "NULL RESULT");				
			} else {
				Log.i("JSON", result.toString());				
				// Heavy parsing stays off the UI thread; its return value reaches the UI side only
				// through the data field.
				data = mListener.parseResultInBackground(result, processId);
			}

		} catch (Exception e) {
			// Any failure, including one thrown by the listener's request or parse methods, is
			// logged and makes the result null.
			Log.e("", "", e);
			result = null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			// The listener gets this call even when the request failed, with a null result; the
			// dialog is still dismissed if parseResult throws.
			mListener.parseResult(result, processId, data);
			if(showDialog)
				progressDialog.dismiss();			
		} catch (Exception e) {
			Log.e("JSON", "onPostExcecute", e);
			if(showDialog && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}
	
	/**
	 * Adds credentials and device fields to a request: the session key when CultureApplication
	 * holds a non-empty one, otherwise username and password, then device id, app version and a
	 * fixed device name. Returns the same object, or null if any put throws.
	 */
	public static JSONObject putStandardValues(JSONObject request) {
		try  {
			if(!"".equals(CultureApplication.sessionKey)) {
				request.put("session_key", CultureApplication.sessionKey);
			} else {
	   		  	request.put ("username", CultureApplication.username);
	   		  	request.put ("password", CultureApplication.password);
			}
		    request.put("deviceId", CultureApplication.deviceId);   			
		    request.put("appVersion",CultureApplication.appVersion);
		    request.put("deviceName", "Android");
		}catch (Exception e) {
	    	Log.e("JSON", "standard values failed");
	    	request = null; 
		}
		
		return request;
	}
	  
	/**
	 * POSTs an empty body with JSON headers and parses the reply as a JSON object. Only an HTTP
	 * 200 reply is read; other codes and any exception, a malformed URL included, give null.
	 * Synchronized on the class, so concurrent calls run one at a time.
	 */
	public static synchronized JSONObject getJSONObject(String urlNew) {
	    HttpURLConnection con = null;
		InputStream is = null;
		URL url = null;
		try {
			 url = new URL(urlNew);
		} catch (MalformedURLException e1) {
			Log.e("","",e1);
		}
		JSONObject result = null;
		
		try {
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
  
			DataOutputStream wr = new DataOutputStream (con.getOutputStream ());
  
			wr.flush();
		    wr.close();
		    
		    if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    	is = con.getInputStream();
		    
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				int i;
				// Copies the body byte by byte until read returns -1, then decodes it as UTF-8.
				for(;;) {
					i = is.read();
					if(i == -1) break;
					ba.write(i);
				}
				String resultString;
				resultString = new String(ba.toByteArray(), "UTF-8");
				
				result = new JSONObject(resultString);
		    }
		    
		} catch(Exception e) {
			Log.e("JsonTask", "Http fejl", e);
			e.printStackTrace();
			result = null;
		} finally {
			if(con != null) con.disconnect();
		}
		return result;
	}
	  
	  
	/**
	 * Posts the raw bytes as image/jpeg and returns the status code as a string, such as "200", or
	 * null if the request throws.
	 */
	public static synchronized String uploadPicture(String url, byte[] bArray) {
		
		String result = null;
		try {
			
			HttpClient hClient = new DefaultHttpClient();
			HttpPost hPost = new HttpPost(url);
			
			hPost.setHeader("Content-type", "image/jpeg");
			
			ByteArrayEntity bArrEntity = new ByteArrayEntity(bArray);
			
			hPost.setEntity(bArrEntity);
			
			HttpResponse response = hClient.execute(hPost);
			
			int responseCode = response.getStatusLine().getStatusCode();
			result = "" + responseCode;
			hClient.getConnectionManager().shutdown();
		} catch(Exception e) {
			Log.e("JsonTask", "Http fejl", e);
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public static String SHA256(String key) throws Exception
	{
	    MessageDigest md = MessageDigest.getInstance("SHA-256"); 
	    // Each ISO-8859-1 character encodes to one byte, so key.length() equals the byte count.
	    md.update(key.getBytes("iso-8859-1"), 0, key.length());
	    byte[] sha256hash = md.digest();
	    return convertToHex(sha256hash);
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first, so a SHA-256 digest gives
	 * 64 characters. The mask removes sign extension: byte 0xA7 (-89) becomes int 0xFFFFFFA7, and
	 * >>> 4 with & 0x0F gives 0xA, written 'a', then the low nibble gives '7'.
	 */
	private static String convertToHex(byte[] data) { 
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) { 
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        // Runs twice, since two_halfs is 0 at the first check and 1 at the second.
	        do { 
	            if ((0 <= halfbyte) && (halfbyte <= 9))
	                buf.append((char) ('0' + halfbyte));
	            else
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = data[i] & 0x0F;
	        } while(two_halfs++ < 1);
	    } 
	    return buf.toString();
	}
}
