/*
 * Lets a user create an account. doCreate starts SendReportTask, whose background step posts the
 * typed email and password plus the stored REGID to the register script and keeps the reply text
 * in result. Its UI-thread step then parses that reply. The field result is the only link between
 * the two steps, so doThanksAfterBackground has to run after doSendInBackground. An empty "failed"
 * value counts as success and swaps the form for the done image; any other value is shown in a
 * toast.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginCreate extends Activity {

	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Raw reply body, written on the background thread and read on the UI thread; null until a
	 * request succeeds, and a failed request leaves the earlier value in place.
	 */
	String result;
	ImageView logincreateDone;
	EditText myEmail;
	EditText myPassword;
	LinearLayout logincreate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logincreate);
		logincreateDone = (ImageView) findViewById(R.id.logincreateDone);
		logincreate = (LinearLayout) findViewById(R.id.logincreate);
		myEmail = (EditText)findViewById(R.id.myEmail);
		myPassword = (EditText)findViewById(R.id.myPassword);
		// The done image starts hidden and is shown only when the reply carries no failure text.
		logincreateDone.setVisibility(View.GONE);
	}
	public void doCancel(View v)
	{
		finish();
	}
	/**
	 * Public with a View argument so the layout can bind it as a click handler; the toast comes
	 * first because the reply can take a while.
	 */
	public void doCreate(View v)
	{
		Toast.makeText(getApplicationContext(), "Sending information, please wait...", Toast.LENGTH_LONG).show();
		new SendReportTask().execute();
	}
	/**
	 * Runs on the UI thread after the request. The loop keeps the "failed" string of the last
	 * element of the "user" array, so with two elements only the second counts, and an empty array
	 * leaves response empty, which is treated as success. A null result, a reply that is not an
	 * object, or a missing key throws, and the catch sets the no-reply message.
	 */
	public void doThanksAfterBackground()
	{
		String response = "";
		try {
			JSONObject json_data = (JSONObject) new JSONTokener(result).nextValue();
			JSONArray jArray = json_data.getJSONArray("user");
			for(int i=0;i<jArray.length();i++)
			{
			    JSONObject e = jArray.getJSONObject(i);
			    response = e.getString("failed");
			    
			}
		}catch(Exception e){
			// no reply, or one that can't be read
			response = "no reply from the server";
		}
        
        Log.i("RESPONSE",response);
        // An empty string means no failure text came back, so the form is hidden and the done
        // image shown.
        if("".equals(response))
        {
    		logincreateDone.setVisibility(View.VISIBLE);
    		logincreate.setVisibility(View.GONE);
        }else{
        	Toast.makeText(getApplicationContext(), "Attempt to create new account failed: "+response, Toast.LENGTH_LONG).show();
        }
		
	}
	/**
	 * Called on the background thread. Both fields are URL-encoded; REGID is the push id saved by
	 * MainActivity.registerPush, and it defaults to an empty string when none is stored.
	 */
	public void doSendInBackground()
	{
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    String strings = "email=" + URLEncoder.encode(myEmail.getText().toString()) + "&password=" + URLEncoder.encode(myPassword.getText().toString()) + "&uid=" + settings.getString("REGID", ""); 

        //http post and convert response to string
        try{
                HttpClient httpclient = new DefaultHttpClient();
                // The parameters ride in the query string of the POST URL; no request body is set.
                HttpPost httppost = new HttpPost("http://traffic-host.example/traffeek/register.php?" + strings);
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                // Reads the body as ISO-8859-1 lines and puts a newline back after each, so result
                // always ends with a newline.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),9);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                }
                is.close();
 
                // Set only after the whole body has been read; if an exception is thrown first,
                // result keeps its earlier value.
                result=sb.toString();
                Log.i("RESPONSE",result);
        }catch(ClientProtocolException e){  
        	e.printStackTrace();
        }catch(IOException e){
        	e.printStackTrace();
        }
	}
	
	
	/**
	 * Bridges the two halves: doInBackground runs the request off the UI thread, and onPostExecute
	 * passes the stored result to doThanksAfterBackground back on it.
	 */
	public class SendReportTask extends AsyncTask<Void, Void, Void> {

		@Override
	    protected void onPreExecute() {
		}
		 @Override
	        protected Void doInBackground(Void... voids) {
	            doSendInBackground();
	            return null;
	        }
	        @Override
	        protected void onPostExecute(Void result) {
	        	doThanksAfterBackground();
	        }
	    
	}    
}
