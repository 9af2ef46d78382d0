/*
 * Shows the notification times stored for the route in Settings.chosenID and lets the user open
 * one for editing or add a new one. WebTask splits loading into two steps: backgroundWebTask
 * fetches raw JSON into the shared result field on a worker thread, and postWebTask parses it on
 * the UI thread into parallel per-field lists plus RowData rows for CustomAdapter. Loading starts
 * in onCreate and again in every onResume, including the one right after onCreate. Tapping a row,
 * or calling addNotification, fills the public static chosen fields and then starts
 * EditNotification.
 */
package co.uk.calnolin.traffeek;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SettingsRoute extends ListActivity {

	/**
	 * Written by backgroundWebTask on the worker thread and read by postWebTask on the UI thread;
	 * if a request fails it keeps its previous value.
	 */
	private String result = "";
	/**
	 * These lists are parallel with the day lists: index i in each holds a field of the i-th JSON
	 * entry, which is also list row i.
	 */
	private List<String> myID;
	private List<String> myTime;

	/**
	 * Set by onListItemClick or addNotification immediately before EditNotification is started.
	 */
	public static String chosenID;
	public static String chosenTime;
	public static String thisDescription;
	public static String chosenMon;
	public static String chosenTue;
	public static String chosenWed;
	public static String chosenThur;
	public static String chosenFri;
	public static String chosenSat;
	public static String chosenSun;
        
        private List<String> mon;
	private List<String> tue;
	private List<String> wed;
	private List<String> thur;
	private List<String> fri;
	private List<String> sat;
	private List<String> sun;
	public String thisTitle;
	// Setup Adapter Objects
	private Vector<RowData> data;
	RowData rd;
	private LayoutInflater mInflater;

	boolean autoIncident = false;
	boolean dailyNotifications = false;
	String notificationRadius = "5 miles";

        private void backgroundWebTask() {
		try {

			// The route id is appended to the query string exactly as stored.
			String url = "route=" + Settings.chosenID;
			Log.i("Trying", "http://appserver.example/traffeek/mynotifications.php?" + url);

			HttpClient httpclient = new DefaultHttpClient();
			// A POST whose only parameter travels in the URL query; no request body is set.
			HttpPost httppost = new HttpPost("http://appserver.example/traffeek/mynotifications.php?" + url);
                        HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			// Bytes are decoded as ISO-8859-1, and the reader buffers 9 characters at a time.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 9);

			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line terminators, so each line gets "\n" back and the text ends with
			// a trailing newline.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			is.close();
			result = sb.toString();

		} catch (Exception e) {
			Log.i("log_tag", "Failed Other");
			e.printStackTrace();
		}

	}

	private void postWebTask() {
		Log.i("RETURNED", result);

		try {

			// Parse data
			JSONObject jObject = (JSONObject) new JSONTokener(result).nextValue();
			// The response must be an object with a "notifications" array; otherwise this throws
			// and the catch below logs it.
			JSONArray jArray = jObject.getJSONArray("notifications");

			// mInflater must be set here, before CustomAdapter.getView first runs.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// All lists are recreated, so a reload replaces earlier rows instead of appending to
			// them.
			data = new Vector<RowData>();

			myID = new ArrayList<String>();
			myTime = new ArrayList<String>();
                        sat = new ArrayList<String>();
                        sun = new ArrayList<String>();
                        mon = new ArrayList<String>();
                        tue = new ArrayList<String>();
                        wed = new ArrayList<String>();
                        thur = new ArrayList<String>();
                        fri = new ArrayList<String>();

			// Example: entry 1 with notificationtime "08:00" becomes RowData(1, "08:00") at row 1,
			// and its notificationid goes to myID index 1.
			for (int i = 0; i < jArray.length(); i++) {

				JSONObject jObjectA = jArray.getJSONObject(i);
				rd = new RowData(i, jObjectA.getString("notificationtime"));
				Log.i("Adding", jObjectA.getString("notificationtime"));

				data.add(rd);

				// Load data of currently selected route
				// Linking database values to external variable
				myID.add(jObjectA.getString("notificationid"));
				myTime.add(jObjectA.getString("notificationtime"));

				mon.add(jObjectA.getString("mon"));
				tue.add(jObjectA.getString("tue"));
				wed.add(jObjectA.getString("wed"));
				thur.add(jObjectA.getString("thur"));
				fri.add(jObjectA.getString("fri"));
				sat.add(jObjectA.getString("sat"));
				sun.add(jObjectA.getString("sun"));

				// Load ArrayList to view
				CustomAdapter adapter = new CustomAdapter(SettingsRoute.this, R.layout.settingsrouteslist,
						R.id.title, data);
				// A new adapter is set on each pass, and the last one covers every row; an empty
				// array sets no adapter, so the previous list stays.
				setListAdapter(adapter);
				getListView().setTextFilterEnabled(true);
			}

		} catch (Exception e) {
			// A missing field throws partway through; rows added earlier remain, along with the
			// adapter set on the previous pass.
			Log.i("log_tag", "Failed Other load table");
			e.printStackTrace();
		}

	}

	/** CLASS FOR ASYNC PHP LOADER */
	public class WebTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts.
			Toast.makeText(getApplicationContext(), "Loading data, please wait...", Toast.LENGTH_LONG).show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread, so this step must not touch views.
			backgroundWebTask();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			 // Runs on the UI thread once the download finishes, which lets it set the list
			 // adapter.
			 postWebTask();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsroute);

		// Show current settings
		loadData();
	}

	/* React to click on selected route */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {

		// The row position indexes every parallel list filled in postWebTask.
		chosenID = myID.get(position);
		chosenTime = myTime.get(position);

		chosenMon = mon.get(position);
		chosenTue = tue.get(position);
		chosenWed = wed.get(position);
		chosenThur = thur.get(position);
		chosenFri = fri.get(position);
		chosenSat = sat.get(position);
		chosenSun = sun.get(position);

		Intent i = new Intent(this, EditNotification.class);
		startActivity(i);

	}
        
	private void loadData() {

		// Method to cal the method to go to server
		WebTask downloadFileTask = new WebTask();
		// Start the background process and execute the method
		downloadFileTask.execute();

	}

	/**
	 * Takes a View so a button can call it as a click handler; it sets defaults of id "0", time
	 * "07:30" and every day "0".
	 */
	public void addNotification(View v) {

		// Default chosen data before clicking on a list item
		chosenID = "0";
		chosenTime = "07:30";

		chosenMon = "0";
		chosenTue = "0";
		chosenWed = "0";
		chosenThur = "0";
		chosenFri = "0";
		chosenSat = "0";
		chosenSun = "0";

		Intent i = new Intent(this, EditNotification.class);
		startActivity(i);
	}

	/* Class to handle the data adapter */

	private class RowData {
		protected int mId;
		protected String mTitle;

		RowData(int id, String title) {
			mId = id;
			mTitle = title;
		}

		@Override
		public String toString() {
			// Gives "id title", for example "0 07:30"; the rows display only mTitle.
			return mId + " " + mTitle;
		}
	}

	private class CustomAdapter extends ArrayAdapter<RowData> {

		public CustomAdapter(Context context, int resource, int textViewResourceId, List<RowData> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			RowData rowData = getItem(position);

			// A recycled row already carries its ViewHolder tag, so only a new row is inflated and
			// tagged.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.settingsrouteslist, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			TextView title = holder.gettitle();
			title.setText(rowData.mTitle);
			return convertView;
		}

		private class ViewHolder {
			private View mRow;
			private TextView title = null;

			public ViewHolder(View row) {
				mRow = row;
			}

			public TextView gettitle() {
				// The title view is looked up once per row view and then cached.
				if (null == title) {
					title = (TextView) mRow.findViewById(R.id.title);
				}
				return title;
			}
		}
	}
	
        
        @Override
        public void onResume() {
          super.onResume();  // Always call the superclass method first
          
          Log.i("Settings", "On Resume");
          
          // Reload current settings
          loadData();
        }


}
