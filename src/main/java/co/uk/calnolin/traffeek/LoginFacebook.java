/*
 * Signs a user in through an OAuth page shown in a WebView. The page's redirects pass through
 * shouldOverrideUrlLoading; once a URL carries an access token, the profile is fetched from the
 * Graph API in the background and kept in the fb fields. SendReportTask then posts those fields
 * and the stored REGID to the app's server and keeps the reply in result. doThanksAfterBackground
 * saves the returned id as MYID and the email as MYEMAIL, then closes the screen. The fb fields
 * and result are shared between background and UI steps, so the profile fetch must finish before
 * the post is built.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginFacebook extends Activity {

	public static final String PREFS_NAME = "MyPrefsFile";
	String result;
	/**
	 * Set on the profile-fetch background thread and read by doSendInBackground; null until a
	 * fetch succeeds.
	 */
	String fbid;
	String fbfirstname;
	String fblastname;
	String fbemail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginfacebook);
		// Lifts every StrictMode check for the main thread, so network or disk use there is not
		// reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.requestFocus(View.FOCUS_DOWN);
        webview.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// indexOf gives -1 when there is no token; the checks below require a positive index.
        	int findinUrl = url.indexOf("access_token=");
        	// Keep the access token out of the log
        	Log.i("webview override", findinUrl > 0 ? url.substring(0, findinUrl) : url);
        	if(findinUrl > 0)
        	{
            	Log.i("Found",""+findinUrl);

            	// Takes everything from "access_token=" onward, so the parameter name and any
            	// later parameters pass into the profile query unchanged. For example,
            	// "...#access_token=abc&expires_in=3600" gives "access_token=abc&expires_in=3600".
            	String access_token = url.substring(findinUrl);

            	// Fetch the profile off the UI thread, then send it on
            	new AsyncTask<Void, Void, Boolean>() {
            	@Override
            	protected Boolean doInBackground(Void... voids) {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet("https://graph.facebook.com/me?" + access_token);

                    HttpResponse response = httpclient.execute(httpget);
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),9);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                    }
                    is.close();
                    String result=sb.toString();
                    Log.i("got back",result);
                    // getString throws when id, first_name or last_name is missing, which sends
                    // control to the catch and returns false, so no post is made. email uses
                    // optString, which gives an empty string when the key is absent.
                    JSONObject json_data = (JSONObject) new JSONTokener(result).nextValue();
                    Log.i("id",json_data.getString("id"));
                    Log.i("name",json_data.getString("name"));
                    Log.i("first name",json_data.getString("first_name"));
                    Log.i("last name",json_data.getString("last_name"));
                    fbid =  json_data.getString("id");
                    fbfirstname = json_data.getString("first_name");
                    fblastname = json_data.getString("last_name");
                    fbemail = json_data.optString("email");
                    
                    return true;
                    

                } catch(Exception e) { 
                    Log.e("MYAPP", "exception", e);
                }
                return false;
            	}
            	@Override
            	protected void onPostExecute(Boolean found) {
            		// Runs on the UI thread; the post starts only after the fb fields are set, so
            		// doSendInBackground never reads them before the fetch has finished.
            		if (found) new SendReportTask().execute();
            	}
            	}.execute();
        	}else{
            	Log.i("Trying",url);
                // Any URL without a token is loaded into the same WebView, which keeps the login
                // flow inside it.
                view.loadUrl(url);
        	}
        	Log.i("tracking","return false");
            // Returning false tells the WebView to go on handling the URL itself, the token
            // redirect included.
            return false;
        }   
        });
        Log.i("WEBVIEW","ATTEMPT LOAD");
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The authorize request asks for the token in the redirect (type=user_agent, response_type
        // token), which is what the access_token= check above looks for.
        webview.loadUrl("https://graph.facebook.com/oauth/authorize?client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=http://www.facebook.com/connect/login_success.html&type=user_agent&display=touch&response_type=token&response_type=code%20token");
        Log.i("WEBVIEW","DID ATTEMPT LOAD");
	}
	/**
	 * Starts the same post directly. If no profile has been fetched yet, the four fb fields are
	 * null and are sent as the text "null", through String.valueOf or string concatenation.
	 */
	public void doLogin(View v)
	{
		Toast.makeText(getApplicationContext(), "Sending details, please wait...", Toast.LENGTH_LONG).show();
		new SendReportTask().execute();
	}
	/**
	 * Runs on the UI thread after the post. It keeps the "id" of the last element in the "user"
	 * array. A null result, a parse failure or a missing id is swallowed and leaves realID empty,
	 * which leads to the invalid-login toast. realEmail comes from the profile, not from the
	 * reply.
	 */
	public void doThanksAfterBackground()
	{
		String realID = "";
		String realEmail = "";
		try {
			JSONObject json_data = (JSONObject) new JSONTokener(result).nextValue();
			JSONArray jArray = json_data.getJSONArray("user");
			for(int i=0;i<jArray.length();i++)
			{
			    JSONObject e = jArray.getJSONObject(i);
			    realID = e.getString("id");
			    Log.i("Whatever...",realID);
			    realEmail = fbemail;
			    
			}
		}catch(Exception e){}
        
        // A non-empty id is saved as MYID, the value MainActivity.onResume checks to decide
        // whether login is still needed.
        if(!"".equals(realID))
        {

        	// Save the id and email
    	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putString("MYID", realID);
    	    editor.putString("MYEMAIL", realEmail);
    	    
    	    // Commit the edits!
    	    editor.commit();
        	
        	// Closes this screen once the id is stored.
        	finish();
        }else{
        	Toast.makeText(getApplicationContext(), "Invalid Login Details", Toast.LENGTH_LONG).show();
        }
	}
	/**
	 * Called on the background thread. fbid is appended as it is, while the names and email are
	 * URL-encoded; REGID defaults to an empty string.
	 */
	public void doSendInBackground()
	{
		
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    String strings = "fbid=" + fbid + "&name=" + URLEncoder.encode(String.valueOf(fbfirstname)) + "&surname=" + URLEncoder.encode(String.valueOf(fblastname)) + "&email=" + URLEncoder.encode(String.valueOf(fbemail)) + "&uid=" + settings.getString("REGID", ""); 
        // Stays null if the request throws; the read below then fails inside its own catch and
        // leaves result unchanged.
        InputStream is=null;
        
        Log.i("Posting",strings);
        
        //http post
        try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("http://traffic-host.example/traffeek/facebook.php?" + strings);
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
        }catch(Exception e){  }

        //convert response to string
        try{      
                // Reads the body as ISO-8859-1 lines joined with newlines, the same way
                // LoginCreate reads its reply.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),9);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                }
                is.close();
 
                result=sb.toString();
                Log.i("Got Back",result);
                
        }catch(Exception e){
        }

	}
	
	
	/**
	 * Same two-step bridge as in LoginCreate: the post runs off the UI thread, then the reply is
	 * handled on it.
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
