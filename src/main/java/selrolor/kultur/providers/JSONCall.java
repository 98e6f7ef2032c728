/*
 * Sends a JSON object as an HTTP POST body and returns the response either parsed into a
 * JSONObject or as a streaming Gson JsonReader. Both paths go through performPost, which uses one
 * shared HttpClient that initialize builds from two BKS stores in raw resources, so initialize
 * must run before any request. Every failure reaches the caller as a JSONCallException carrying a
 * JSONCallError category, whether it is a missing network, a non-200 status or an unreadable body.
 */
package selrolor.kultur.providers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLPeerUnverifiedException;

import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCall {
	
	/**
	 * NoNetwork when no network is active, Timeout for socket timeouts, InvalidResult for a
	 * non-200 status or unparseable JSON, and ConnectionError for the other failures.
	 */
	public enum JSONCallError {
		NoNetwork,
		ConnectionError,
		InvalidResult,
		Timeout;
	}	

	/**
	 * Keeps its own cause field instead of passing it to Exception, and overrides getCause to
	 * return it. The one-argument constructor leaves the cause null, and getMessage is null with
	 * both constructors.
	 */
	public static class JSONCallException extends Exception{
		private static final long serialVersionUID = -3904237160265934159L;
		private final JSONCallError error;
		private final Throwable cause;
		
		public JSONCallError getError(){ return error; } 
		
		@Override
		public Throwable getCause() { return cause; }
		
		public JSONCallException(JSONCallError error){ this(error, null); } 
		
		public JSONCallException(JSONCallError error, Throwable cause){ 
			this.error = error; 
			this.cause = cause;
		} 
	}	 
	
	private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
	/**
	 * Stays null until initialize runs, and performPost calls execute on it directly, so
	 * initialize must come before the first request.
	 */
	private static HttpClient DEFAULT_HTTP_CLIENT = null;
	private static boolean isInitialized = false;
	
	/**
	 * Reads the whole body line by line, adding back the newline that readLine strips, then parses
	 * the text as one JSON object. A body such as [1,2] is valid JSON but not an object, so it
	 * ends as InvalidResult.
	 */
	public static JSONObject perform(Context context, URL url, JSONObject requestObject) throws JSONCallException  {
		BufferedReader reader = new BufferedReader(performPost(context, url, requestObject));
	
		StringBuilder jsonString = new StringBuilder();
		
		try {
			// Read the result.
			String line = null;
			while ((line = reader.readLine()) != null){ jsonString.append(line).append("\n"); }
			
			// Initialize the result Object
			JSONObject result = new JSONObject(jsonString.toString());
			return result;
		} catch (JSONException e){
			throw new JSONCallException(JSONCallError.InvalidResult);
		} catch (IOException e){
			throw new JSONCallException(JSONCallError.ConnectionError);
		}
	}	
	
	/**
	 * Leaves the response stream open for the caller's JsonReader to consume; apart from the
	 * status code, nothing in the body is read or checked here.
	 */
	public static JsonReader performStream(Context context, URL url, JSONObject requestObject) throws JSONCallException  {
		return new JsonReader(performPost(context, url, requestObject));
	}
	
	private static InputStreamReader performPost(Context context, URL url, JSONObject requestObject) throws JSONCallException  {
		// getActiveNetworkInfo returns null when no network is active; this is checked first, so
		// no client call is made offline.
		ConnectivityManager 	conman 					= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo				activeNetwork			= conman.getActiveNetworkInfo();
		if(activeNetwork == null){
			throw new JSONCallException(JSONCallError.NoNetwork);	
		}
		
		try {
			HttpPost post = null;
			try {
				// Prepare the post request
				post = new HttpPost(url.toURI());	
			} catch (URISyntaxException e){
				throw new JSONCallException(JSONCallError.ConnectionError);	
			}
			
			post.addHeader("Accept", "application/json");
			// The body is the JSON text encoded as UTF-8, and the Accept header asks for JSON in
			// return.
			StringEntity stringEntity = new StringEntity(requestObject.toString(),"UTF-8");
			stringEntity.setContentType("application/json");
			post.setEntity(stringEntity);
			HttpResponse response = DEFAULT_HTTP_CLIENT.execute(post);
			
			HttpEntity responseEntity;
			int statusCode = response.getStatusLine().getStatusCode();

			// Only 200 returns a reader. For any other code the entity is consumed before the
			// exception is thrown, which releases the pooled connection. -1 maps to
			// ConnectionError; any other code, such as 404 or 500, maps to InvalidResult.
			switch(statusCode){
			case HttpStatus.SC_OK:
				responseEntity = response.getEntity();
				return new InputStreamReader(responseEntity.getContent(), "UTF-8");

			case -1:
				CultureApplication.LogWarn("Status code: %d", statusCode);
				EntityUtils.consume(response.getEntity());
				throw new JSONCallException(JSONCallError.ConnectionError);
				
			default:
				CultureApplication.LogWarn("Status code: %d", statusCode);
				CultureApplication.LogWarn("Content-length: %d", response.getEntity().getContentLength());
				EntityUtils.consume(response.getEntity());
				throw new JSONCallException(JSONCallError.InvalidResult);
			}
		} catch (ClientProtocolException e){
			CultureApplication.LogWarn("JSONCall: ClientProtocolException: %s", e);
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		} catch (UnsupportedEncodingException e) {
			// The caught exception is not kept; a new RuntimeException becomes the cause instead.
			throw new JSONCallException(JSONCallError.ConnectionError, new RuntimeException("JSONCall: XXX Abnormal error. Search for this"));
		} catch (SocketTimeoutException e) {
			CultureApplication.LogWarn("JSONCall: SocketTimeoutException: %s", e);
			throw new JSONCallException(JSONCallError.Timeout, e);
		} catch (SSLPeerUnverifiedException e) {
			CultureApplication.LogWarn("JSONCall: SSLPeerUnverifiedException: %s", e);
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		} catch (IOException e) {
			CultureApplication.LogWarn("JSONCall: IOException: %s", e);
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		}	
	}
	
	/**
	 * Every checked failure, including a wrong password or a corrupt store, is rethrown unchecked,
	 * so neither createSSLSocketFactory nor initialize declares them. java.security.KeyStore is
	 * written in full because the package has its own KeyStore class.
	 */
	private static java.security.KeyStore loadStore(InputStream is, String password, String type){
		java.security.KeyStore store;
		try {
			store = java.security.KeyStore.getInstance(type);
			store.load(is, password.toCharArray());
			
			// Return the loaded keystore
			return store;
		} catch (KeyStoreException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Creates an SSLSocketFactory from the bundled BKS client keystore and truststore.
	 */
	private static SSLSocketFactory createSSLSocketFactory(Context context){
		// Both stores are BKS and are opened with the same password. The trust store decides which
		// servers are accepted, and the key store supplies the client's own key material.
		java.security.KeyStore trustStore = loadStore(context.getResources().openRawResource(R.raw.thisted_truststore), KEYSTORE_PASSWORD, "BKS");
		java.security.KeyStore keyStore = loadStore(context.getResources().openRawResource(R.raw.thisted), KEYSTORE_PASSWORD, "BKS");

		try {
			SSLSocketFactory socketFactory = new SSLSocketFactory(keyStore, KEYSTORE_PASSWORD, trustStore);
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			return socketFactory;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static boolean isInitialized() {
		return isInitialized;
	};
	
	/**
	 * Builds the SSL factory first, so a bad store throws before any shared state changes. It then
	 * registers http on port 80 and https on port 443 and wraps both in a thread-safe connection
	 * manager. isInitialized is set only after the client is assigned.
	 */
	public static void initialize(Context context){
		final SSLSocketFactory sf = createSSLSocketFactory(context);
		
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sf, 443));
		
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DEFAULT_HTTP_CLIENT = new DefaultHttpClient(ccm, params);
		isInitialized = true;
	}
}
