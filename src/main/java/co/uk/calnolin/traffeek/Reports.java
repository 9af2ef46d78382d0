/*
 * Shows a list of traffic feed items fetched from a web service, and offers a button that opens
 * the Report screen. WebTask downloads the response on a worker thread into the result field. On
 * the UI thread, postWebTask then parses the "feeds" JSON array into RowData objects and binds
 * them through CustomAdapter. The adapter's rows reuse recycled views through a ViewHolder and
 * colour each title by the item's type. postWebTask sets mInflater before any adapter exists, so
 * getView can rely on it.
 */
package co.uk.calnolin.traffeek;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

public class Reports extends ListActivity {
	
	/**
	 * Backs the adapter; it is rebuilt from scratch on each successful parse.
	 */
	private Vector<RowData> data;
	RowData rd;
	/**
	 * Raw response text handed from the background step to the parse step; it stays "" until a
	 * download succeeds.
	 */
	private String result = "";

	public String thisTitle;
	public static String thisDescription;
	
	private LayoutInflater mInflater;
	
	/**
	 * Runs on the worker thread only, and sends the caller's id and the coordinates held in
	 * MainActivity.
	 */
	private void backgroundWebTask() {
		
    	try {
    		
    		String data = "id="+MainActivity.myID+"&lat="+MainActivity.latitude+"&lng="+MainActivity.longitude;
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpPost httppost = new HttpPost("http://service.example/traffeek/feeds.php?"+data);
    		
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),9);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        // readLine strips line breaks, so each line gets "\n" added back; the text is decoded
	        // as ISO-8859-1.
	        while ((line = reader.readLine()) != null) {
        		sb.append(line + "\n");
	        }
	        is.close();
        	result = sb.toString();
        	Log.i("RETURNED",result);
        } catch (Exception e) {
        	Log.i("log_tag", "Failed Other");
	        e.printStackTrace();
	    }
    }
	
	/**
	 * Runs on the UI thread from onPostExecute, since it touches views and the list adapter.
	 */
	private void postWebTask() {
		try{
    		// An empty or non-object result makes this throw, and the catch below ends the method
    		// quietly, leaving no adapter set.
    		JSONObject json_data= (JSONObject) new JSONTokener(result).nextValue();
    		JSONArray jArray = json_data.getJSONArray("feeds");
    		
    		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		data = new Vector<RowData>();
    		
        	for(int i=0;i<jArray.length();i++){
        		JSONObject oneObject = jArray.getJSONObject(i);
            	// The array index becomes the row id, and the summary is passed before the detail
            	// to match the constructor's order.
            	rd = new RowData(i, oneObject.getString("title"), oneObject.getString("summary"), oneObject.getString("detail"), oneObject.getInt("type"));
            	data.add(rd);
            	// A new adapter over the same vector is set after each row, so if a later row
            	// lacks a key and getString throws, the rows added so far stay on screen.
            	CustomAdapter adapter = new CustomAdapter(this, R.layout.reportslist, R.id.title, data);
            	setListAdapter(adapter);
            	getListView().setTextFilterEnabled(true);
            	
        	}
		} catch (Exception e1) {
        }
	}
	
	
	public class WebTask extends AsyncTask<Void, Void, Void> {	
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the download starts.
			Toast.makeText(Reports.this.getApplicationContext(), "Loading data, please wait...", Toast.LENGTH_LONG).show();
  	    }
		
  	    protected Void doInBackground(Void... arg0) {
  	    	backgroundWebTask();
  	    	return null;
  	    }
  	    
  	    @Override
  	    protected void onPostExecute(Void result) {
  	    	postWebTask();
  	    }
  	    
  	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reports);
		
		loadData();
	}
	
	private void loadData() {
		new WebTask().execute();
	}
	
	public void onListItemClick(ListView parent, View v,int position, long id) {
		
    }
	
	/**
	 * Opens the report form on top of this list; the list is not reloaded when the user returns.
	 */
	public void goReport(View view) {
		Intent i = new Intent(this, Report.class);
		startActivity(i);
	}
	
	/**
	 * One parsed feed item; mType picks the title colour in getView.
	 */
	private class RowData {
        protected int mId;
        protected String mTitle;
        protected String mDetail;
        protected String mSummary;
        protected int mType;
        RowData(int id, String title, String summary, String detail, int type) {
        	mId = id;
        	mTitle = title;
        	mDetail = detail;
        	mType = type;
        	mSummary = summary;
        }
        @Override
        public String toString() {
            return mId + " " + mTitle + " " + mSummary +" " + mDetail + " " + mType;
        }
    }
	
	private class CustomAdapter extends ArrayAdapter<RowData> {

		public CustomAdapter(Context context, int resource,	int textViewResourceId, List<RowData> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView,	ViewGroup parent) {

			ViewHolder holder = null;
			TextView tv = null;
			RowData rowData = getItem(position);

			// Inflates and attaches a holder only for a new row; recycled rows already carry their
			// holder in the tag.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.reportslist, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			// Read back in both cases, so the lines below work the same way for new and recycled
			// rows.
			holder = (ViewHolder) convertView.getTag();
			
			tv = holder.gettitle();
			tv.setText(rowData.mTitle);
			
			tv = holder.getsummary();
			tv.setText(rowData.mSummary);
			
			tv = holder.getdetail();
			tv.setText(rowData.mDetail);
			
			// title colour indexed by report type
			int[] colours = {Color.WHITE, 0xFFFD0001, 0xFFFFFF05, Color.GREEN};
			
			// Any type outside the array falls back to index 0. For example, type 2 picks the
			// third colour, while type 5 or -1 gives white.
			int type = (rowData.mType >= 0 && rowData.mType < colours.length) ? rowData.mType : 0;
			holder.gettitle().setTextColor(colours[type]);
			
			return convertView;
		}

		/**
		 * Caches each TextView after its first lookup, so recycled rows skip repeated findViewById
		 * calls.
		 */
		private class ViewHolder {
			private View mRow;
			private TextView title = null;
			private TextView summary = null;
			private TextView detail = null;

			public ViewHolder(View row) {
				mRow = row;
			}

			public TextView gettitle() {
				if (null == title) {
					title = (TextView) mRow.findViewById(R.id.title);
				}
				return title;
			}
			
			public TextView getsummary() {
				if (null == summary) {
					summary = (TextView) mRow.findViewById(R.id.summary);
				}
				return summary;
			}

			public TextView getdetail() {
				if (null == detail) {
					detail = (TextView) mRow.findViewById(R.id.detail);
				}
				return detail;
			}
		}
	}
    
}
