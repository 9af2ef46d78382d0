/*
 * Edits the time and weekdays of one notification, keeping every value in static fields of
 * SettingsRoute that this screen reads and writes directly. onCreate parses the stored time for
 * the picker; the time dialog and the seven day buttons each update SettingsRoute and then call
 * flipSwitches to redraw the labels. Save sends all values as query parameters on a background
 * task, and saved carries the outcome from that thread to the result toast.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class EditNotification extends Activity {

	static final int TIME_DIALOG_ID = 999;
	/**
	 * These defaults are replaced in onCreate by the parsed SettingsRoute.chosenTime before the
	 * picker can open.
	 */
	int hour = 7;
	int minute = 30;
	boolean saved;
	
	public String thisTitle;
	public static String thisDescription;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editnotification);

		// Set the time
		String[] separated = SettingsRoute.chosenTime.split(":");
		// chosenTime must hold two integers around a colon, such as "07:30" giving hour 7 and
		// minute 30; any other form throws here.
		hour = Integer.parseInt(separated[0]);
		minute = Integer.parseInt(separated[1]);
		
		// Show the correct days
		flipSwitches();
	}

	/**
	 * Every dialog id gets a 24-hour time picker seeded with the current hour and minute.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// set time picker as current time
		return new TimePickerDialog(this, timePickerListener, hour,minute, true);
	}

	// Starts with 7:30, but then when time picked is rounded to the nearest 15mins
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			hour = selectedHour;
			// Integer division rounds to the nearest quarter hour: 37 gives 44/15*15 = 30 and 38
			// gives 45. Minutes 53 to 59 give 60, which rolls over to 0 of the next hour, so 23:55
			// becomes 00:00.
			minute = (selectedMinute + 7) / 15 * 15;
			if (minute > 45) {
				minute = 0;
				hour = (hour + 1) % 24;
			}
		    // Single-digit parts get a leading zero, so hour 9 and minute 5 give "09:05", the form
		    // onCreate parses and the server is sent.
		    String hourFiller = "";
			String minuteFiller = "";
			if (hour < 10) {
				hourFiller = "0";
			}
			if (minute < 10) {
				minuteFiller = "0";
			}

			// store the chosen time and refresh the buttons
			SettingsRoute.chosenTime = hourFiller + hour + ":" + minuteFiller + minute;
			flipSwitches();
		}
	};

	public void notificationTime(View v) {
		// on first time button click
		showDialog(TIME_DIALOG_ID);
	}
	
	/**
	 * Only "0" becomes "1"; any other value, including null, becomes "0". The other six day
	 * handlers follow the same rule.
	 */
	public void monday(View v) {
		if ("0".equals(SettingsRoute.chosenMon)) {
			SettingsRoute.chosenMon = "1";
		} else {
			SettingsRoute.chosenMon = "0";
		}
		flipSwitches();
	}

	public void tuesday(View v) {
		if ("0".equals(SettingsRoute.chosenTue)) {
			SettingsRoute.chosenTue = "1";
		} else {
			SettingsRoute.chosenTue = "0";
		}
		flipSwitches();
	}

	public void wednesday(View v) {
		if ("0".equals(SettingsRoute.chosenWed)) {
			SettingsRoute.chosenWed = "1";
		} else {
			SettingsRoute.chosenWed = "0";
		}
		flipSwitches();
	}

	public void thursday(View v) {
		if ("0".equals(SettingsRoute.chosenThur)) {
			SettingsRoute.chosenThur = "1";
		} else {
			SettingsRoute.chosenThur = "0";
		}
		flipSwitches();
	}

	public void friday(View v) {
		if ("0".equals(SettingsRoute.chosenFri)) {
			SettingsRoute.chosenFri = "1";
		} else {
			SettingsRoute.chosenFri = "0";
		}
		flipSwitches();
	}

	public void saturday(View v) {
		if ("0".equals(SettingsRoute.chosenSat)) {
			SettingsRoute.chosenSat = "1";
		} else {
			SettingsRoute.chosenSat = "0";
		}
		flipSwitches();
	}

	public void sunday(View v) {
		if ("0".equals(SettingsRoute.chosenSun)) {
			SettingsRoute.chosenSun = "1";
		} else {
			SettingsRoute.chosenSun = "0";
		}
		flipSwitches();
	}

	/**
	 * Redraws the time button from chosenTime and labels each day button Y when its value is
	 * exactly "1" and N otherwise.
	 */
	public void flipSwitches() {
		Button btn = (Button) findViewById(R.id.notificationTime);
		btn.setText(SettingsRoute.chosenTime);
		Button btn1 = (Button) findViewById(R.id.monday);
		if ("1".equals(SettingsRoute.chosenMon)) {
			btn1.setText("Y");
		} else {
			btn1.setText("N");
		}
		btn1 = (Button) findViewById(R.id.tuesday);
		if ("1".equals(SettingsRoute.chosenTue)) {
			btn1.setText("Y");
		} else {
			btn1.setText("N");
		}
		btn1 = (Button) findViewById(R.id.wednesday);
		if ("1".equals(SettingsRoute.chosenWed)) {
			btn1.setText("Y");
		} else {
			btn1.setText("N");
		}
		btn1 = (Button) findViewById(R.id.thursday);
		if ("1".equals(SettingsRoute.chosenThur)) {
			btn1.setText("Y");
		} else {
			btn1.setText("N");
		}
		btn1 = (Button) findViewById(R.id.friday);
		if ("1".equals(SettingsRoute.chosenFri)) {
			btn1.setText("Y");
		} else {
			btn1.setText("N");
		}
		btn1 = (Button) findViewById(R.id.saturday);
		if ("1".equals(SettingsRoute.chosenSat)) {
			btn1.setText("Y");
		} else {
			btn1.setText("N");
		}
		btn1 = (Button) findViewById(R.id.sunday);
		if ("1".equals(SettingsRoute.chosenSun)) {
			btn1.setText("Y");
		} else {
			btn1.setText("N");
		}
	}

	public void doSave(View v) {
		Log.i("Settings", "Saving");
		new sendData().execute();
	}
	
	public class sendData extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... args0) {
        	backgroundSendData();
        	return null;
        }
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the background work has finished, so it reads the saved
            // value set there.
            Toast.makeText(getApplicationContext(), saved ? "Details Saved!" : "Details not saved, please try again", Toast.LENGTH_SHORT).show();
        }
    }

    private void backgroundSendData() {
    	// Reset before each attempt so a failure after an earlier success is reported as a
    	// failure.
    	saved = false;
    	try {
        	// The route id comes from Settings.chosenID and the notification id from
        	// SettingsRoute.chosenID; each day is sent as its stored "0" or "1" string.
        	String url = "user=" + MainActivity.myID +
    		"&route=" + Settings.chosenID +
    		"&notification=" + SettingsRoute.chosenID +
    		"&notificationtime=" + SettingsRoute.chosenTime + 
    		"&sun=" + SettingsRoute.chosenSun +
    		"&mon=" + SettingsRoute.chosenMon +
    		"&tue=" + SettingsRoute.chosenTue +
    		"&wed=" + SettingsRoute.chosenWed +
    		"&thur=" + SettingsRoute.chosenThur +
    		"&fri=" + SettingsRoute.chosenFri +
    		"&sat=" + SettingsRoute.chosenSat;

    		Log.i("Trying", "http://apphost.example/traffeek/updatenotification.php?" + url);
    		
    		HttpClient httpclient = new DefaultHttpClient();
    		// In the constructor place the URL of the site you want to handle HTTP Post Request
    		HttpPost httppost = new HttpPost("http://apphost.example/traffeek/updatenotification.php?" + url);

    		// Execute HTTP Post Request 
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
    		// Set only once the request completes and its reply is read to the end, whatever the
    		// reply says; any exception leaves it false.
    		saved = true;
        } catch(Exception e) {
        	Log.i("log_tag", "Failed Other");
        	e.printStackTrace();
        }
	}
}
