/*
 * Shows the current user's saved routes in a list and lets the user edit, add or delete them.
 * Loading runs through WebTask: its background step posts the user id from MainActivity to the
 * routes endpoint and keeps the raw reply in result, then its UI-thread step parses the "routes"
 * array and rebuilds the adapter together with the parallel id and name lists. A tap stores the
 * row's server id and name in the static chosenID and chosenRoute fields. The Delete choice runs
 * OtherWebTask, which posts those values and then reloads the list. The list is also reloaded in
 * onCreate and in each onResume.
 */
package co.uk.calnolin.traffeek;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Routes extends ListActivity {

	/**
	 * Row model shown by the adapter; mId is the row's position in the server array, not the
	 * route's server id, which is kept in myID instead.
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
	 * Parallel to data: index i holds the server id and name of the route shown at list position
	 * i, so onListItemClick can look them up by position alone.
	 */
	private List<String> myID;
	private List<String> myRouteName;

	private class CustomAdapter extends ArrayAdapter<RowData> {

		public CustomAdapter(Context context, int resource,
				int textViewResourceId, List<RowData> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * Reuses a recycled row when Android passes one, and creates a ViewHolder only on a fresh
		 * inflate, so the tag is set before it is read below. mInflater is assigned in postWebTask
		 * before any adapter exists, so it is set by the time this runs.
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
		 * Caches the title TextView so findViewById runs at most once per row view instead of on
		 * every bind.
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

	/**
	 * doInBackground runs on a worker thread while onPreExecute and onPostExecute run on the UI
	 * thread, which keeps the network call off the main thread and the list update on it.
	 */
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
	
	public class OtherWebTask extends AsyncTask<Void,Void,Void>
	{

	    protected void onPreExecute() {
	        Toast.makeText(getApplicationContext(), "Updating database, please wait...", Toast.LENGTH_LONG).show();
	    }

	    protected Void doInBackground(Void... arg0) {
	    	backgroundDeleteRoute();
			return null;
	    }

	    protected void onPostExecute(Void result) {  
	    	postDeleteRoute();
	    }

	}
	
	private LayoutInflater mInflater;
	private Vector<RowData> data;
	/**
	 * Hands the raw reply from backgroundWebTask to postWebTask; if the request fails it keeps its
	 * earlier value, which starts as the empty string.
	 */
	private String result = "";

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
	      
	    // Decodes the body as ISO-8859-1 with a 9-character buffer; each line gets a newline
	    // appended, so the stored text differs from the body only in line endings.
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
	        // nextValue returns a plain Object, so a reply that is not a JSON object fails the
	        // cast; that and any other parse error land in the catch and leave the previous list
	        // on screen.
	        JSONObject jObject = (JSONObject) new JSONTokener(result).nextValue();
	        JSONArray jArray = jObject.getJSONArray("routes"); 
	          
	                // Fresh collections on every load, so a reload replaces the rows rather than
	                // appending to them.
	                mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        		data = new Vector<RowData>();
	        		myID = new ArrayList<String>();
	        		myRouteName = new ArrayList<String>();
	        		for (int t=0;t<jArray.length();t++) {
	            JSONObject c = jArray.getJSONObject(t);
	            
	            rd = new RowData(t,c.getString("name"));
	            Log.i("Adding",c.getString("name"));
	    		data.add(rd);
	    		
	    		myID.add(c.getString("id"));
	    		myRouteName.add(c.getString("name"));
	      }
	    	CustomAdapter adapter = new CustomAdapter(this,R.layout.routeslist,R.id.title, data);
	        setListAdapter(adapter);
	        getListView().setTextFilterEnabled(true);
	    } catch(Exception e){
	        Log.i("log_tag", "Failed Other");
	            e.printStackTrace();
	        }
	}
	
	public static String chosenID;
	public static String chosenRoute;
	private void backgroundDeleteRoute()
	{
        // chosenID was set by onListItemClick before the dialog offering Delete could be shown.
        String str = "id="+MainActivity.myID+"&route="+chosenID;
		Log.i("Posting",str);
        
    HttpClient httpclient = new DefaultHttpClient();
    HttpPost httppost = new HttpPost("http://traffic-server.example/traffeek/routedelete.php?"+str);
    
    try {
		// The reply is ignored and failures are only logged; onPostExecute still runs, so the list
		// reloads either way.
		httpclient.execute(httppost);
	} catch (ClientProtocolException e1) {
		e1.printStackTrace();
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	}
	
	private void postDeleteRoute()
	{

    	loadData();
	
	}

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routes);
		
		loadData();

	}


	public void onListItemClick(ListView parent, View v, int position, long id) {
		// position indexes the lists filled by the most recent successful load.
		chosenID = myID.get(position);
		chosenRoute = myRouteName.get(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Would you like to edit or delete this Route??")
		       .setCancelable(true)
		       .setPositiveButton("Edit", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               Intent i = new Intent(Routes.this, MyRoute.class);
		               startActivity(i);
		           }
		       })
		       .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                deleteRow();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		
	
	
	}
	
	private void loadData()
	{		
		new WebTask().execute();
	}
	
	private void deleteRow()
	{		
		new OtherWebTask().execute();
	}

	public void doAddRoute(View v) {
		// Clears the shared selection to id "0" and an empty name before opening AddARoute, so the
		// last tapped route is not left in those fields.
		chosenID = "0";
		chosenRoute = "";
		Intent i = new Intent(this, AddARoute.class);
		startActivity(i);
	}
	
	/**
	 * Reloads whenever the activity returns to the foreground, for example after MyRoute or
	 * AddARoute closes; since onResume also follows onCreate, a first start issues two loads.
	 */
	public void onResume() {
	super.onResume();
	loadData();
	}

}
