/*
 * Main map screen: shows the user's position and nearby traffic reports, and sends the user to
 * login when no id is stored. onResume reads MYID. Without an id it registers for push messages
 * and opens Login; with one it takes a wake lock, asks for GPS updates and loads reports. Each
 * load runs MapLoadingTask: its background step posts the id and the static latitude and longitude
 * to the reports script and stores the reply in result, and its UI step redraws the map from that
 * reply. onLocationChanged moves the stored position and reloads only after a move of more than
 * 2000 metres, and onPause releases the lock and stops updates.
 */
package co.uk.calnolin.traffeek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends FragmentActivity implements LocationListener {

    private GoogleMap googleMap;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Latest reports reply. It starts empty, so parsing before any load throws and only the
     * position marker is drawn.
     */
    String result = "";

    private LocationManager lm;
    Location location;
    /**
     * Set from the last network fix in onCreate and moved in onLocationChanged; each report load
     * sends these values.
     */
    public static double latitude;
    public static double longitude;
    /**
     * Partial wake lock, acquired in onResume when an id is stored and released in onPause.
     */
    private PowerManager.WakeLock wl;
    
    /**
     * Copy of MYID read in onResume; an empty value means no one is logged in.
     */
    public static String myID = "";
    
    AsyncTask<Void, Void, Void> mRegisterTask;
	Controller aController;
    
    //displays push notifications received...
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows each push message sent under Config.DISPLAY_MESSAGE_ACTION as a toast, holding
            // the controller's wake lock around it. registerPush sets aController before it
            // registers this receiver, so the field is set by the time this runs.
            String newMessage = intent.getExtras().getString(Config.EXTRA_MESSAGE);
            aController.acquireWakeLock(getApplicationContext());
            Toast.makeText(getApplicationContext(), "Got Message: " + newMessage, Toast.LENGTH_LONG).show();
            aController.releaseWakeLock();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        googleMap = mapFragment.getMap();
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMapType(mapType);
        

        if(lm != null)
        {
            // Uses the last network fix so the first map can load before any GPS update. With no
            // fix, no load starts here, and later loads use latitude and longitude as they already
            // are (zero unless set earlier).
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 

            if(location != null)
            {
            	latitude = location.getLatitude();
            	longitude = location.getLongitude();
                startMapLoading();
            }
        }
        
        
    }
    
    /**
     * Each call creates a new task, because an AsyncTask can be executed only once.
     */
    private void startMapLoading() {
        new MapLoadingTask().execute();
    }
    public class MapLoadingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        	Toast.makeText(getApplicationContext(), "Loading data, please wait...", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadMapData();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
        	displayMap();
            
        }
	}
    
    /**
     * Sets up push messages only when the controller reports a connection. With no registration
     * id, it starts GCM registration. With an id the server already knows, it stores the id as
     * REGID for the login screens to send. With an id the server lacks, it registers the id with
     * the server on a background task held in mRegisterTask, so onDestroy can cancel it.
     */
    private void registerPush()
    {
		    Log.i("GCM","Starting");
			aController = (Controller) getApplicationContext();
			// Check if Internet present
			if (aController.isConnectingToInternet()) {
				Log.i("GCM","Connecting");
	      
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);
	
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(this);

	        registerReceiver(mHandleMessageReceiver, new IntentFilter(Config.DISPLAY_MESSAGE_ACTION));
	        
	        final String regId = GCMRegistrar.getRegistrationId(this);
	        
	        // An empty id means the device has no registration yet.
	        if (regId.equals("")) {
	        	Log.i("GCM","Null id");
	            // Registers the application with GCM.
	            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	            // register works asynchronously, so this log can still show an empty id.
	            Log.i("GCM Reg", GCMRegistrar.getRegistrationId(this));
	        } else {
	        	Log.i("GCM","Had id");
	            // Device is already registered on GCM, check server.
	            if (GCMRegistrar.isRegisteredOnServer(this)) {
	            	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	        	    SharedPreferences.Editor editor = settings.edit();
	        	    editor.putString("REGID", regId);
	        	    // Commit the edits!
	        	    editor.commit();
	            	Log.i("GCM","is Registered");
	            } else {
	            	Log.i("GCM","Do register");
	                // Try to register again, but not on the UI thread.
	                // It's also necessary to cancel the thread onDestroy(),
	                // hence the use of AsyncTask instead of a raw thread.
	            	final Context activity = this;
	                mRegisterTask = new AsyncTask<Void, Void, Void>() {

	                    @Override
	                    protected Void doInBackground(Void... params) {
	                        // Register on our server
	                        aController.register(activity,regId);
	                        return null;
	                    }

	                    @Override
	                    protected void onPostExecute(Void result) {
	                        // Cleared when done so onDestroy does not cancel a finished task.
	                        mRegisterTask = null;
	                    }

	                };
	                mRegisterTask.execute(null, null, null);
	            }
	        }
		}
    }
    
    @Override
    public void onResume() {
      super.onResume();
      Log.i("Progress","onResume"); 
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	  myID = settings.getString("MYID", "");
	  // An id shorter than one character means none was saved, so Login opens. When Login
	  // finishes, this method runs again and reads the new value.
	  if(myID.length() < 1)
	  {
		// No stored id yet: register for push and ask for login
		registerPush();
		Intent i1 = new Intent(this,Login.class);
	    startActivity(i1);
	  } else {
      // Start tracking GPS
      wl.acquire();
      // Zero minimum time and distance, so every GPS fix arrives; the 2000 m check in
      // onLocationChanged decides when to reload.
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
      
      startMapLoading();
	  }

    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the map type and the current camera position and zoom in the bundle.
        LatLng mapCenter = googleMap.getCameraPosition().target;
        float zoomLevel = googleMap.getCameraPosition().zoom;
        outState.putInt("map_type", mapType);
        outState.putDouble("lat", mapCenter.latitude);
        outState.putDouble("lng", mapCenter.longitude);
        outState.putFloat("zoom", zoomLevel);
    }
    
	@Override
	public void onLocationChanged(Location location) {
	  
	    // distanceBetween writes the distance in metres into the first element. For example, a fix
	    // 2.5 km from the stored point rounds to 2500, which is above 2000, so the stored point
	    // moves there and the map reloads; at 1.9 km nothing changes.
	    float[] curDist = new float[1];
	    Location.distanceBetween(location.getLatitude(),location.getLongitude(),latitude,longitude,curDist);
	    if(Math.round(curDist[0]) > 2000)
	    {
		    latitude = location.getLatitude();
		    longitude = location.getLongitude();
		    
		    startMapLoading();
	    }
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
    @Override
    protected void onPause() {
      super.onPause();
      Log.i("Progress","onPause");
      try {
          // release throws when the lock is not held, as after a pause with no stored id; the
          // catch absorbs that, and removeUpdates is not reached, but no updates were requested in
          // that branch.
          wl.release();
    	  lm.removeUpdates(this);
      	} catch(Throwable e) { }
      
    }

    @Override
    public void onDestroy() {
      lm.removeUpdates(this);
      
        // Cancel AsyncTask
        if (mRegisterTask != null) {
        	// Stops a server registration still in progress; cancel(true) also interrupts its
        	// thread.
        	mRegisterTask.cancel(true);
        }
        try {
            // Throws when the receiver was never registered, as when registerPush did not run or
            // found no connection; the catch logs the error and goes on to super.onDestroy.
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
        
        super.onDestroy();
        
    }
    /************** Update the map and list of markers *********************/

    private void loadMapData() {
    	// Posts the stored id and position, for example "id=42&lat=51.5&lng=-0.12", and keeps the
    	// body in result. Any failure is swallowed and result keeps the previous reply, so the map
    	// is redrawn from that reply.
    	try {
			String data = "id=" + myID + "&lat=" + latitude + "&lng=" + longitude; 
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost("http://traffic-host.example/traffeek/reports.php?" + data);
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();
	
	        //convert response to string
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),9);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	        }
	        is.close();
	 
	        result=sb.toString();
    	}catch(Exception e){}
    }

    /**
     * Runs on the UI thread. It clears every marker, draws the position marker and zooms to level
     * 12 before parsing, so these appear even when result cannot be read.
     */
    private void displayMap() {
    	googleMap.clear();
    	LatLng currentLatLng = new LatLng(latitude, longitude);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.addMarker(new MarkerOptions()
        .position(currentLatLng)
        .title("You are here")
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapdot)));
        
        // Animate the camera to your current position with a zoom of 12.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 12));
        
    	try {
    		// Expects an object with a "reports" array whose items hold lat and lng as strings
    		// plus a title. A bad item throws and ends the loop, and the markers already added
    		// stay on the map.
    		JSONObject json_data = (JSONObject) new JSONTokener(result).nextValue();
    		JSONArray jArray = json_data.getJSONArray("reports");
    		for(int i=0;i<jArray.length();i++)
    		{
    		    JSONObject oneObject = jArray.getJSONObject(i);
    		    // Pulling items from the array
    		    String thisLng = oneObject.getString("lng");
    		    String thisLat = oneObject.getString("lat");
    		    
    		    Double thisLatDouble = Double.parseDouble(thisLat);
    		    Double thisLonDouble = Double.parseDouble(thisLng);
    		    
    	    	LatLng reportLatLng = new LatLng(thisLatDouble, thisLonDouble);
    	    	
    	    	// Marker colour by title: "Slow Moving Traffic" is green, "Heavy Traffic" amber,
    	    	// and any other title red.
    	    	if(oneObject.getString("title").equals("Slow Moving Traffic"))
    	    	{
    	    		googleMap.addMarker(new MarkerOptions()
    			        .position(reportLatLng)
    			        .title(oneObject.getString("title"))
    			        .icon(BitmapDescriptorFactory.fromResource(R.drawable.markergreen)));
    	    	} else if(oneObject.getString("title").equals("Heavy Traffic"))
    	    	{
    	    		googleMap.addMarker(new MarkerOptions()
	    			        .position(reportLatLng)
	    			        .title(oneObject.getString("title"))
	    			        .icon(BitmapDescriptorFactory.fromResource(R.drawable.markeramber)));
	    	    } else {
	    	    	googleMap.addMarker(new MarkerOptions()
			    			        .position(reportLatLng)
			    			        .title(oneObject.getString("title"))
			    			        .icon(BitmapDescriptorFactory.fromResource(R.drawable.markerred)));
	    	    }
    		}
    	}catch(Exception e){
    		Log.i("log_tag", "Failed Other");
            e.printStackTrace();
    	}

    }
    public void goReport(View v)
    {
    	Intent i = new Intent(this,Report.class);
        startActivity(i);
    }
    public void goDashboard(View v)
    {
    	Intent i = new Intent(this,Dashboard.class);
        startActivity(i);
    }
}
