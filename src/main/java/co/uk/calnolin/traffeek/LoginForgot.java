package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
		resetIsDone.setVisibility(View.GONE);
	}
	public void doCancel(View v)
	{
		finish();
	}
	public void doReset(View v)
	{
		String email = myEmail.getText().toString();
		String strings = "txtEmail=" + URLEncoder.encode(email);

        //http post
        try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("http://traffic-host.example/traffeek/get_password.php?" + strings);
                httpclient.execute(httppost);
        }catch(ClientProtocolException e){  
        	e.printStackTrace();
        }catch(IOException e){
        	e.printStackTrace();
        }
		
		resetIsDone.setVisibility(View.VISIBLE);
		resetRequest.setVisibility(View.GONE);
	}
}
