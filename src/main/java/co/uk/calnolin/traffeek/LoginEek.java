/*
 * Signs a user in with an email and password. doLogin starts SendReportTask, whose background step
 * posts both fields plus the stored REGID to the login script and keeps the reply text in result.
 * onPostExecute then runs doThanksAfterBackground on the UI thread, which reads a user id from
 * that reply. A found id and the typed email are saved in the MyPrefsFile preferences, which
 * Profile also reads, and the screen closes; otherwise an error toast is shown and the user can
 * try again.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginEek extends Activity {

	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Written by doSendInBackground on the task's worker thread and read only after it, in
	 * onPostExecute.
	 */
	String result = "";
	EditText myEmail;
	EditText myPassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logineek);
		myEmail = (EditText)findViewById(R.id.myEmail);
		myPassword = (EditText)findViewById(R.id.myPassword);
	}
	public void doLogin(View v)
	{
		Toast.makeText(getApplicationContext(), "Sending details, please wait...", Toast.LENGTH_LONG).show();
		new SendReportTask().execute();
	}
	public void doThanksAfterBackground()
	{
		String realID = "";
		try {
			// Expects an object such as {"user":[{"id":"12"}]}, which gives realID 12. A reply
			// that is not a JSON object, or that has no user array, throws here and the exception
			// is ignored, leaving realID empty.
			JSONObject json_data = (JSONObject) new JSONTokener(result).nextValue();
			JSONArray jArray = json_data.getJSONArray("user");
			// With several entries the last id wins; an empty array leaves realID empty and so
			// counts as a failed login.
			for(int i=0;i<jArray.length();i++)
			{
			    JSONObject e = jArray.getJSONObject(i);
			    realID = e.getString("id");
			}
		}catch(Exception e){}

        if(!"".equals(realID))
        {
        	// Save the id and email
    	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putString("MYID", realID);
    	    editor.putString("MYEMAIL", myEmail.getText().toString());
    	    // commit writes synchronously, so MYID and MYEMAIL are stored before finish returns
    	    // control to the previous screen.
    	    editor.commit();

        	finish();
        }else{
        	Toast.makeText(getApplicationContext(), "Invalid Login Details", Toast.LENGTH_LONG).show();
        }
	}
	public void doSendInBackground()
	{
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    // Email and password are URL-encoded; the uid part is empty when no push id has been
	    // stored under REGID yet.
	    String strings = "email=" + URLEncoder.encode(myEmail.getText().toString()) + "&password=" + URLEncoder.encode(myPassword.getText().toString()) + "&uid=" + settings.getString("REGID", "");

        //http post and convert response to string
        try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("http://traffic-host.example/traffeek/login.php?" + strings);
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),9);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                }
                is.close();

                result=sb.toString();
        }catch(Exception e){
        	e.printStackTrace();
        }
	}


	public class SendReportTask extends AsyncTask<Void, Void, Void> {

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
