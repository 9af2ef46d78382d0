/*
 * Records and uploads a driven route. On creation it empties the DRIVEROUTE entry in the shared
 * "MyPrefsFile" preferences and starts LocationServices, which appends fixes to that entry in the
 * background, while this screen shows the user's position on a map. The save button stops the
 * service, reads the stored fixes and posts them with the user id, route id and route name on a
 * background task. A reply containing "ok" closes the screen; anything else keeps it open with a
 * retry message.
 */
package co.uk.calnolin.traffeek;

import android.content.Context;
import android.content.Intent;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class DriveRoute extends FragmentActivity implements LocationListener{
	public static final String PREFS_NAME = "MyPrefsFile";
    private LocationManager lm;
    private PowerManager.WakeLock wl;
    private GoogleMap googleMap;
    /**
     * Last position drawn on the map, starting at 0,0; new fixes are measured against it. Being
     * static, it carries over to the next time this screen opens.
     */
    public static double latitude = 0.0;
    public static double longitude = 0.0;
    public static String myID = "";
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.driveroute);

		// Clear any existing data
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	// Emptying the list before the service starts means the first stored fix begins a fresh
    	// route instead of extending the previous one.
    	editor.putString("DRIVEROUTE", "");
		editor.commit();

		// Start the location services
        Intent i = new Intent(this, LocationServices.class);
        i.putExtra("name", "DrivingRoute");
        startService(i);

		// Get our services
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);
        // Partial wake lock keeps the CPU running while this screen is in front; onResume acquires
        // it and onPause releases it, so the calls stay paired.
        wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");

		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		googleMap = mapFragment.getMap();  // This loads the map!
		UiSettings settings_ui = googleMap.getUiSettings() ;
		settings_ui.setZoomControlsEnabled(true);
		settings_ui.setMyLocationButtonEnabled(true);
		googleMap.setMapType(mapType);
		
		// Show last known location on the map
		if (lm != null) {
			// The cached network position, null if none is known, places a first marker without
			// waiting for a GPS fix.
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				showMe();
			}
		}
	}

	@Override
    public void onResume() {
        super.onResume();
        Log.i("Progress", "onResume");
        wl.acquire();
        // Zero minimum time and distance pass every GPS fix on; onLocationChanged does the
        // filtering.
        lm.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 0, 0, this);
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LatLng mapCenter = googleMap.getCameraPosition().target;
		float zoom = googleMap.getCameraPosition().zoom;
        outState.putInt("map_type", mapType);
        outState.putDouble("lat", mapCenter.latitude);
        outState.putDouble("lng", mapCenter.longitude);
        outState.putFloat("zoom", zoom);
    }

    public void onLocationChanged(Location location) {
    	
        // distanceBetween writes the distance in metres from the fix to the last drawn point into
        // curDist[0]. A fix 450 m away moves the marker and becomes the new reference; one 390 m
        // away is ignored and the reference stays, so small moves add up until they pass 400 m.
        float[] curDist = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, curDist);
        if (Math.round(curDist[0]) > 400) {
        	latitude = location.getLatitude();
        	longitude = location.getLongitude();
        	showMe();
        }
    }
    public void onProviderDisabled(String provider){}
    public void onProviderEnabled(String provider){}
    public void onStatusChanged(String provider, int status, Bundle extras){}


	@Override
    protected void onPause() {
        super.onPause();
        Log.i("Progress", "onPause");
        try {
            wl.release();
            lm.removeUpdates(this);
        } catch (Throwable e) {}
    }
	
	@Override
    public void onDestroy() {
        // Stopping the service ends recording; fixes already stored stay in preferences until the
        // next onCreate clears them.
        lm.removeUpdates(this);
        // Stop recording when the screen closes without a save
        stopService(new Intent(this, LocationServices.class));
        super.onDestroy();
    }

	/**
	 * Adds a new marker without removing earlier ones, so each redraw leaves another dot, then
	 * zooms the camera to level 12 on it.
	 */
	private void showMe() {
		// Add a marker with the dot icon at the current position
		final LatLng currentLatLng = new LatLng(latitude, longitude);
	    // Change style and move camera
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.addMarker(new MarkerOptions().position(currentLatLng).title("You are here").icon(BitmapDescriptorFactory.fromResource(R.drawable.mapdot)));
       	googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 12));
	}

	public void doSaveRoute(View v) {
        Intent i = new Intent(this, LocationServices.class);
        // The service is stopped first so no fix is appended after the list is read; the copy in
        // locs is what the background task sends.
        stopService(i);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        locs = settings.getString("DRIVEROUTE", "");
        new WebTask().execute();
	}

    private String locs = "";
    String result = "";

    public class WebTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            Toast.makeText(getApplicationContext(), "Sending data, please wait...", Toast.LENGTH_LONG).show();
        }

        protected Void doInBackground(Void... args0) {
            backgroundWebTask();
            return null;
        }
        protected void onPostExecute(Void result) {
            postWebTask();
        }
    }

    private void backgroundWebTask() {
        // Braces and double quotes become the tokens BRACO, BRACC and QUOTE, so {"lng":"1"}
        // travels as BRACOQUOTElngQUOTE:QUOTE1QUOTEBRACC; only the route name is URL-encoded.
        String myLocs = locs.replace("{", "BRACO");
        myLocs = myLocs.replace("}", "BRACC");
        myLocs = myLocs.replace("\"", "QUOTE");

        String url = "id=" + MainActivity.myID +
                "&route=" + Routes.chosenID +
                "&name=" + URLEncoder.encode(Routes.chosenRoute) +
                "&locs=" + myLocs;
        Log.i("Posting", url);
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://apphost.example/traffeek/routeedit.php?" + url);

            // Execute HTTP Post Request 
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            // The reply is read as ISO-8859-1 text, one newline per line, into result for
            // postWebTask; on an exception result keeps its previous value.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),9);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch(Exception e) {
            Log.i("log_tag", "Failed Other");
            e.printStackTrace();
        }
    }
    
    private void postWebTask() {
        // A case-insensitive "ok" anywhere in the reply counts as success; an empty reply, as when
        // the first request fails, shows the retry toast.
        if (result.toLowerCase().contains("ok")) {
        	Log.i("Result", "Saved Route");
        	finish();
        } else {
        	Log.i("Result", "Save Failed:" + result);
        	Toast.makeText(getApplicationContext(), "Route not saved, please try again", Toast.LENGTH_LONG).show();
        }
	}
}
