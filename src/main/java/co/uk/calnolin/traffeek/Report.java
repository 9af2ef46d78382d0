/*
 * A three-step questionnaire that records a traffic report and posts it to a web service. Each
 * step is a panel, and each button handler stores one answer in a field, hides its own panel and
 * shows the next. The last step's buttons start SendReportTask. Its background half builds a query
 * from the stored answers and the location held in MainActivity, then sets the sent flag. Its
 * UI-thread half reads that flag and shows either the thanks image or the last panel again with a
 * toast.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Report extends Activity {
		
	String flow;
	String cause;
	String subCause;
	String delay;
	/**
	 * Written by doSendInBackground on the worker thread and read by doThanksAfterBackground,
	 * which runs only after the background work has returned.
	 */
	boolean sent;
	
	/**
	 * The panels appear one at a time: report1, then report2, then report3a or report3b depending
	 * on the cause, then report4; the two images mark the sending and finished states.
	 */
	LinearLayout report1, report2, report3a, report3b, report4;
	ImageView reportSending, reportThanks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		
		report1 = (LinearLayout) findViewById(R.id.report1);
		report2 = (LinearLayout) findViewById(R.id.report2);
		report3a = (LinearLayout) findViewById(R.id.report3a);
		report3b = (LinearLayout) findViewById(R.id.report3b);
		report4 = (LinearLayout) findViewById(R.id.report4);
		
		reportSending = (ImageView) findViewById(R.id.reportsending);
		reportThanks = (ImageView) findViewById(R.id.reportthanks);
		
		// Only report1 is left visible, so every report starts at the first question.
		report2.setVisibility(View.GONE);
		report3a.setVisibility(View.GONE);
		report3b.setVisibility(View.GONE);
		report4.setVisibility(View.GONE);
		
		reportSending.setVisibility(View.GONE);
		reportThanks.setVisibility(View.GONE);
	}
	
	public void doBtn11(View view) {
		flow = "1";
		report1.setVisibility(View.GONE);
		report2.setVisibility(View.VISIBLE);
	}
			
	public void doBtn12(View view) {
		flow = "2";
		report1.setVisibility(View.GONE);
		report2.setVisibility(View.VISIBLE);
	}
	
	public void doBtn13(View view) {
		flow = "3";
		report1.setVisibility(View.GONE);
		report2.setVisibility(View.VISIBLE);
	}
	
	public void doBtn21(View view) {
		cause = "1";
		// Without this reset the combined cause would be sent as "1null", because subCause starts
		// as null and is concatenated as text; with it the value is just "1".
		subCause = "";
		report2.setVisibility(View.GONE);
		report4.setVisibility(View.VISIBLE);
	}
	
	public void doBtn22(View view) {
		// Causes 2 and 3 go through a sub-cause panel, so the sent value has two digits, for
		// example cause 2 with sub-cause 3 gives "23".
		cause = "2";
		report2.setVisibility(View.GONE);
		report3a.setVisibility(View.VISIBLE);
	}
	
	public void doBtn23(View view) {
		cause = "3";
		report2.setVisibility(View.GONE);
		report3b.setVisibility(View.VISIBLE);
	}
	
	public void doBtn3a1(View view) {
		subCause = "1";
		report3a.setVisibility(View.GONE);
		report4.setVisibility(View.VISIBLE);
	}
	
	public void doBtn3a2(View view) {
		subCause = "2";
		report3a.setVisibility(View.GONE);
		report4.setVisibility(View.VISIBLE);
	}
	
	public void doBtn3a3(View view) {
		subCause = "3";
		report3a.setVisibility(View.GONE);
		report4.setVisibility(View.VISIBLE);
	}
	
	public void doBtn3b1(View view) {
		subCause = "1";
		report3b.setVisibility(View.GONE);
		report4.setVisibility(View.VISIBLE);
	}
	
	public void doBtn3b2(View view) {
		subCause = "2";
		report3b.setVisibility(View.GONE);
		report4.setVisibility(View.VISIBLE);
	}
	
	public void doBtn3b3(View view) {
		subCause = "3";
		report3b.setVisibility(View.GONE);
		report4.setVisibility(View.VISIBLE);
	}
	
	public void doBtn41(View view) {
		delay = "1";
		// Hiding report4 before the task starts removes the delay buttons, so a second send can't
		// be started while one is running.
		report4.setVisibility(View.GONE);
		reportSending.setVisibility(View.VISIBLE);
		new SendReportTask().execute();
	}
	
	public void doBtn42(View view) {
		delay = "2";
		report4.setVisibility(View.GONE);
		reportSending.setVisibility(View.VISIBLE);
		new SendReportTask().execute();
	}
	
	public void doBtn43(View view) {
		delay = "3";
		report4.setVisibility(View.GONE);
		reportSending.setVisibility(View.VISIBLE);
		new SendReportTask().execute();
	}
	
	public class SendReportTask extends AsyncTask<Void, Void, Void> {	
		@Override
		protected void onPreExecute() {
		}

		protected Void doInBackground(Void... arg0) {
			doSendInBackground();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			doThanksAfterBackground();
		}
	}
	
	public void doThanksAfterBackground() {
		reportSending.setVisibility(View.GONE);
		if (!sent) {
			// back to the last step, to send it again
			report4.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), "Report not sent, please try again", Toast.LENGTH_LONG).show();
			return;
		}
		reportThanks.setVisibility(View.VISIBLE);
	}
	
	public void doSendInBackground() {
		
		// Cleared at the start of every attempt, so a retry after a failure is judged only on its
		// own outcome; either caught exception leaves it false.
		sent = false;
		// cause and sub-cause are sent together as one value
		String data = "id="+MainActivity.myID+"&lat="+MainActivity.latitude+"&lng="+MainActivity.longitude+"&flow="+flow+"&cause="+cause+subCause+"&delay="+delay;
		HttpClient httpclient = new DefaultHttpClient();
		// All parameters travel in the URL query string, and the POST carries no body.
		HttpPost httppost = new HttpPost("http://service.example/traffeek/traffic.php?"+data);
	       
        try {
    		// Execute HTTP Post Request
        	httpclient.execute(httppost);
        	// Reached only when execute returns without throwing, whatever status the response
        	// carries.
        	sent = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
