/*
 * Asks the server to send a password reset for the typed email. doReset posts the encoded address
 * from a background task. If the request returns without an exception, the request form is swapped
 * for the done image; otherwise a retry toast is shown. The reply body is never read, so any
 * response from the server counts as sent.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoginForgot extends Activity {

	ImageView resetIsDone;
	EditText myEmail;
	LinearLayout resetRequest;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginforgot);
		resetIsDone = (ImageView) findViewById(R.id.resetIsDone);
		resetRequest = (LinearLayout) findViewById(R.id.resetRequest);
		myEmail = (EditText) findViewById(R.id.myEmail);
		// Hidden until a request has gone through.
		resetIsDone.setVisibility(View.GONE);
	}
	public void doCancel(View v)
	{
		finish();
	}
	public void doReset(View v)
	{
		String email = myEmail.getText().toString();
		// Built on the UI thread and captured by the anonymous task below, which Java allows
		// because it is effectively final.
		String strings = "txtEmail=" + URLEncoder.encode(email);

		// Send the request off the UI thread, then show that it is done
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
        //http post
        try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("http://traffic-host.example/traffeek/get_password.php?" + strings);
                httpclient.execute(httppost);
                return true;
        }catch(ClientProtocolException e){  
        	e.printStackTrace();
        }catch(IOException e){
        	e.printStackTrace();
        }
				return false;
			}
			@Override
			protected void onPostExecute(Boolean sent) {
				// An exception from execute leaves sent false and keeps the form in place, so the
				// user can try again.
				if (!sent) {
					Toast.makeText(getApplicationContext(), "Reset request not sent, please try again", Toast.LENGTH_LONG).show();
					return;
				}
		resetIsDone.setVisibility(View.VISIBLE);
		resetRequest.setVisibility(View.GONE);
			}
		}.execute();
	}
}
