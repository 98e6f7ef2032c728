/*
 * Declares the callbacks a JSON request caller supplies: a Context, a request object and a
 * background parse per request id, and a final handler.
 */
package selrolor.kultur.providers;

import android.content.Context;

import org.json.JSONObject;

	public interface JSONCallBackListener {
		public Context getContext();
		public JSONObject getRequestObject(int requestId) throws Exception;
		public Object parseResultInBackground(JSONObject result, int requestId) throws Exception; 
		public void parseResult(JSONObject result, int requestId, Object externalObject);
	}
