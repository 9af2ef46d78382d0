/*
 * Shows the user's routes in a list beside three setting buttons and keeps those settings in step
 * with the server. loadData starts two tasks: WebTask fetches and lists routes the same way as the
 * routes screen, and retrieveData fetches the "settings" array and copies its values into the
 * autoIncident, dailyNotifications and notificationRadius fields and the matching button labels.
 * Each button handler flips or advances its field, updates its label and runs sendData, which
 * posts all three current values together. Both loads run in onCreate and again in each onResume.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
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

public class Settings extends ListActivity {

	/**
	 * Row model shown by the adapter; mId is the row's position in the server array, while the
	 * route's server id lives in myID.
	 */
	private class RowData {
		protected int mId;
		protected String mTitle;

		RowData(int id, String title) {
			mId = id;
			mTitle = title;
		}

		@Override
		public String toString() {
			return mId + " " + mTitle;
		}
	}

	public static String thisDescription;
	public String thisTitle;
	
	/**
	 * Parallel to data: index i holds the server id and name for list position i, read by
	 * onListItemClick.
	 */
	private List<String> myID;
	private List<String> myRouteName;

	private class CustomAdapter extends ArrayAdapter<RowData> {

		public CustomAdapter(Context context, int resource,
				int textViewResourceId, List<RowData> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * Reuses a recycled row when given one; a ViewHolder is created only on a fresh inflate,
		 * so the tag always exists when read. mInflater is set in postWebTask before the adapter
		 * is built.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			RowData rowData = getItem(position);
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.routeslist, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			TextView txtTitle = holder.gettitle();
			txtTitle.setText(rowData.mTitle);

			return convertView;
		}

		/**
		 * Caches the title TextView so findViewById runs at most once per row view.
		 */
		private class ViewHolder {
			private View mRow;

			public ViewHolder(View row) {
				mRow = row;
			}

			private TextView title = null;

			public TextView gettitle() {
				if (null == title) {
					title = (TextView) mRow.findViewById(R.id.title);
				}
				return title;
			}
		}
	}

	RowData rd;

	public class WebTask extends AsyncTask<Void,Void,Void>
	{

	    protected void onPreExecute() {
	        Toast.makeText(getApplicationContext(), "Loading data, please wait...", Toast.LENGTH_LONG).show();
	    }

	    protected Void doInBackground(Void... arg0) {
	    	backgroundWebTask();
			return null;
	    }

	    protected void onPostExecute(Void result) {  
	    	postWebTask();
	    }

	}
	
	/**
	 * Has no pre-execute toast, so only WebTask's loading message appears while both loads run.
	 */
	public class retrieveData extends AsyncTask<Void,Void,Void>
	{

	    protected void onPreExecute() {
	    }

	    protected Void doInBackground(Void... arg0) {
	    	backgroundRetrieveData();
			return null;
	    }

	    protected void onPostExecute(Void result) {  
	    	postRetrieveData();
	    }

	}
	
	/**
	 * The reply is read into result by the background step, but onPostExecute does nothing, so the
	 * screen does not change after posting and the server's answer is never parsed.
	 */
	public class sendData extends AsyncTask<Void,Void,Void>
	{

	    protected void onPreExecute() {
	    }

	    protected Void doInBackground(Void... arg0) {
	    	backgroundSendData();
			return null;
	    }

	    protected void onPostExecute(Void result) {  
	    }

	}
	
	private LayoutInflater mInflater;
	private Vector<RowData> data;
	/**
	 * result holds the routes reply and is also overwritten by backgroundSendData; resultSettings
	 * holds only the settings reply, so settings parsing never sees the routes text.
	 */
	private String result = "";
	private String resultSettings = "";
	/**
	 * Defaults used until the settings reply arrives; the button labels are expected to match
	 * these values.
	 */
	boolean autoIncident = false;
	boolean dailyNotifications = false;
	String notificationRadius = "5 miles";


	private void backgroundWebTask()
	{
		try{
	        String str = "id="+MainActivity.myID;

	        Log.i("Trying","http://traffic-server.example/traffeek/routes.php?"+str);
	        
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost("http://traffic-server.example/traffeek/routes.php?"+str);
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
    } catch (Exception e) { 
    	Log.i("log_tag", "Failed Other");
        e.printStackTrace();
    }
	}
	
	private void postWebTask()
	{
		Log.i("RETURNED",result);
		try{
	        JSONObject jObject = (JSONObject) new JSONTokener(result).nextValue();
	        JSONArray jArray = jObject.getJSONArray("routes"); 
	          
	                mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        		data = new Vector<RowData>();
	        		myID = new ArrayList<String>();
	        		myRouteName = new ArrayList<String>();
	        		for (int t=0;t<jArray.length();t++) {
	            JSONObject c = jArray.getJSONObject(t);
	            
	            // t is the position in the reply array and becomes RowData.mId.
	            rd = new RowData(t,c.getString("name"));
	            Log.i("Adding",c.getString("name"));
	    		data.add(rd);
	    		
	    		myID.add(c.getString("id"));
	    		myRouteName.add(c.getString("name"));

	    	CustomAdapter adapter = new CustomAdapter(this,R.layout.routeslist,R.id.title, data);
	        setListAdapter(adapter);
	        getListView().setTextFilterEnabled(true);
	      }
	    } catch(Exception e){
	        Log.i("log_tag", "Failed Other load table");
	            e.printStackTrace();
	        }
	}
	
	private void backgroundRetrieveData()
	{
		try{
	        String str = "id="+MainActivity.myID;

	        Log.i("Trying","http://traffic-server.example/traffeek/settings.php?"+str);
	        
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost("http://traffic-server.example/traffeek/settings.php?"+str);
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
	      
	    resultSettings=sb.toString();
    } catch (Exception e) { 
    	Log.i("log_tag", "Failed Other retrieve data");
        e.printStackTrace();
    }
	}
	
	private void postRetrieveData()
	{
		Log.i("RETURNED",result);
		
		try {

			// Any failure here, including a missing key, skips the rest of the array and leaves
			// fields and buttons at their previous values.
			JSONObject jObject = (JSONObject) new JSONTokener(resultSettings).nextValue();
	         JSONArray jArray = jObject.getJSONArray("settings"); 


	        // Every element overwrites the same three fields and buttons, so with several entries
	        // the last one wins; an empty array changes nothing.
	        for (int t=0;t<jArray.length();t++) {
		         JSONObject c = jArray.getJSONObject(t);
		         
		        // Only the exact string "ON" turns the setting on; any other value, including
		        // "on", turns it off.
		        if ("ON".equals(c.getString("ain"))) {
		        	Button btn = (Button) findViewById(R.id.autoIncident);
					autoIncident = true;
					btn.setText("ON");
		        } else {
		        	Button btn = (Button) findViewById(R.id.autoIncident);
					autoIncident = false;
					btn.setText("OFF");
		        }
		        if ("ON".equals(c.getString("notifications"))) {
		        	Button btn = (Button) findViewById(R.id.dailyNotifications);
					dailyNotifications = true;
					btn.setText("ON");
		        } else {
		        	Button btn = (Button) findViewById(R.id.dailyNotifications);
					dailyNotifications = false;
					btn.setText("OFF");
		        }
		        {		        	  
		        Button btn = (Button) findViewById(R.id.notificationRadius);
		        // The radius is copied as received, so it may be none of the values the radius
		        // button cycles through; the next tap then resets it to "5 miles".
		        notificationRadius = c.getString("radius");
				btn.setText(notificationRadius);
		        }
	        }
		} catch (Exception e) { 
	    	Log.i("log_tag", "Failed Other post retrieve data");
	        e.printStackTrace();
	    }
	}
	
	private void backgroundSendData()
	{
		try{
			String ain = "NO";
			String notes = "NO";
	        // Maps each flag to the text sent: true becomes "ON", false stays "NO".
	        if (autoIncident) ain = "ON";
	        if (dailyNotifications) notes = "ON";
	        
	        
	        // Only the radius is URL-encoded because it contains a space, so "10 miles" is sent as
	        // "10+miles"; the other parts are fixed words or the user id.
	        String str = "id="+MainActivity.myID+"&aid="+ain+"&notifications="+notes+"&radius="+URLEncoder.encode(notificationRadius);

	        Log.i("Trying","http://traffic-server.example/traffeek/settingsupdate.php?"+str);
	        
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost("http://traffic-server.example/traffeek/settingsupdate.php?"+str);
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
    } catch (Exception e) { 
    	Log.i("log_tag", "Failed Other");
        e.printStackTrace();
    }
	}
	
	public static String chosenID;
	public static String chosenRoute;

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		loadData();

	}


	/**
	 * Stores the tapped route in the static fields before opening SettingsRoute.
	 */
	public void onListItemClick(ListView parent, View v, int position, long id) {
		chosenID = myID.get(position);
		chosenRoute = myRouteName.get(position);

				Intent i = new Intent(this, SettingsRoute.class);
   		         startActivity(i);

	}
	
	/**
	 * Starts both fetches; they fill separate result fields and update separate views.
	 */
	private void loadData()
	{		
		new WebTask().execute();
		
		new retrieveData().execute();
	}

	/**
	 * Flips the flag and label first, then posts all three settings; the label is not reverted if
	 * the post fails.
	 */
	public void autoIncident(View v) {
		Button btn = (Button) findViewById(R.id.autoIncident);
		if (autoIncident) {
			autoIncident = false;
			btn.setText("OFF");
		} else {
			autoIncident = true;
			btn.setText("ON");
		}
		
		new sendData().execute();
	}
	
	public void dailyNotifications(View v) {
		Button btn = (Button) findViewById(R.id.dailyNotifications);
		if (dailyNotifications) {
			dailyNotifications = false;
			btn.setText("OFF");
		} else {
			dailyNotifications = true;
			btn.setText("ON");
		}
		
		new sendData().execute();
	}
	
	public void notificationRadius(View v) {
		Button btn = (Button) findViewById(R.id.notificationRadius);
		// Advances 5 → 10 → 15 → 20 → 25 miles → "1 mile"; "1 mile" and any unrecognised value
		// fall to the else and become "5 miles", so six taps return to the start.
		if (notificationRadius.equals("5 miles")) {
			notificationRadius="10 miles";
		} else if (notificationRadius.equals("10 miles")) {
			notificationRadius="15 miles";
		} else if (notificationRadius.equals("15 miles")) {
			notificationRadius="20 miles";
		} else if (notificationRadius.equals("20 miles")) {
			notificationRadius="25 miles";
		} else if (notificationRadius.equals("25 miles")) {
			notificationRadius="1 mile";
		} else notificationRadius="5 miles";
		
		 
		btn.setText(notificationRadius);
		
		
		
		new sendData().execute();
	}
	
	/**
	 * Reloads routes and settings whenever the activity returns to the foreground, for example
	 * after SettingsRoute closes.
	 */
	public void onResume() {
	super.onResume();
	loadData();
	}

}
