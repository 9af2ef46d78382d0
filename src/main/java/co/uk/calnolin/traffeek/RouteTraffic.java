/*
 * Shows a map of traffic reports for the route chosen in Routes, around the user's position. Each
 * onResume takes a partial wake lock and starts MapLoadingTask. The task fetches report JSON on a
 * worker thread into the result field, then calls displayMap on the UI thread, which redraws every
 * marker from that text. onPause releases the lock. The camera target, zoom and map type are
 * written to the saved state bundle.
 */
package co.uk.calnolin.traffeek;

import android.content.Context;
import android.content.Intent;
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

public class RouteTraffic extends FragmentActivity {

    private GoogleMap googleMap;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Acquired in onResume and released in onPause, so it is held only while the screen is in the
     * foreground.
     */
    private PowerManager.WakeLock wl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.routetraffic);
      
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	  // A partial lock keeps the CPU running even if the screen turns off.
	  wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
	  
      SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
      googleMap = mapFragment.getMap();
      
      googleMap.getUiSettings().setZoomControlsEnabled(true);
      googleMap.getUiSettings().setMyLocationButtonEnabled(true);
      // mapType is never changed in this class, so this is always the normal map type.
      googleMap.setMapType(mapType);
  }
  
  private void startMapLoading() {
	  new MapLoadingTask().execute();
  }
  
  public class MapLoadingTask extends AsyncTask<Void, Void, Void> {	
		@Override
		protected void onPreExecute() {
			Toast.makeText(RouteTraffic.this.getApplicationContext(), "Loading data, please wait...", Toast.LENGTH_LONG).show();
		}
		
		@Override
	    protected Void doInBackground(Void... arg0) {
	    	loadMapData();
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	displayMap();
	    }
  }
  

  @Override
  public void onResume() {
    super.onResume();
    // Every return to the screen reloads the data, so markers are refreshed after each pause.
    wl.acquire();
    startMapLoading();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored under the keys "map_type", "lat", "lng" and "zoom".
    LatLng cameraLatLng = googleMap.getCameraPosition().target;
    float cameraZoom = googleMap.getCameraPosition().zoom;
    outState.putInt("map_type", mapType);
    outState.putDouble("lat", cameraLatLng.latitude);
    outState.putDouble("lng", cameraLatLng.longitude);
    outState.putFloat("zoom", cameraZoom);
  }
  
  /**
   * Shared between loadMapData on the worker thread and displayMap on the UI thread.
   */
  String result = "";
  
  /**
   * Any exception is swallowed and result keeps its previous text, so a failed reload redraws the
   * markers from the last successful fetch.
   */
  private void loadMapData() {
	  
	  try {
			// Routes.chosenID selects whose reports are returned, and MainActivity supplies the
			// user id and coordinates.
			String data = "id="+MainActivity.myID+"&lat="+MainActivity.latitude+"&lng="+MainActivity.longitude+"&route="+Routes.chosenID;
			HttpClient httpclient = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost("http://service.example/traffeek/routereports.php?"+data);
			
     		HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// readLine drops line breaks, so each line gets "\n" added back; the text is decoded
			// as ISO-8859-1.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),9);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
  			sb.append(line + "\n");
			}
			is.close();
			result=sb.toString();
     	} catch (Exception e) {
     	}
  }
  
  private void displayMap() {
	  // Clearing first stops markers from earlier loads from piling up on each resume.
	  googleMap.clear();
      LatLng currentLatLng = new LatLng(MainActivity.latitude, MainActivity.longitude);
      googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      googleMap.addMarker(new MarkerOptions()
		.position(currentLatLng)
		.title("You are here")
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.mapdot)));
      // Centres on the user at zoom level 12, whether or not any report markers follow.
      googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 12));
      
      try{
  		// With result still "" this throws, so only the "You are here" marker is shown.
  		JSONObject json_data= (JSONObject) new JSONTokener(result).nextValue();
  		JSONArray jArray = json_data.getJSONArray("reports");
  		
  		String thisLng, thisLat;
  		
  		for(int i=0;i<jArray.length();i++){
  			JSONObject oneObject = jArray.getJSONObject(i);
  			thisLng = oneObject.getString("lng");
  			thisLat = oneObject.getString("lat");
		 
  			// Coordinates arrive as strings; a value that isn't a number throws, which skips the
  			// remaining reports while keeping the markers already added.
  			Double thisLatDouble = Double.parseDouble(thisLat);
  			Double thisLonDouble = Double.parseDouble(thisLng);
  				 
  			LatLng reportLatLng = new LatLng(thisLatDouble, thisLonDouble);
  			
  			// marker colour depends on the report title
  			if (oneObject.getString("title").equals("Slow Moving Traffic")) {
      			// Titles are matched exactly and case-sensitively: "Slow Moving Traffic" uses the
      			// markergreen icon.
      			googleMap.addMarker(new MarkerOptions()
      			.position(reportLatLng)
      			.title(oneObject.getString("title"))
      			.icon(BitmapDescriptorFactory.fromResource(R.drawable.markergreen)));
      		} else if (oneObject.getString("title").equals("Heavy Traffic")) {
      			googleMap.addMarker(new MarkerOptions()
      			.position(reportLatLng)
      			.title(oneObject.getString("title"))
      			.icon(BitmapDescriptorFactory.fromResource(R.drawable.markeramber)));
      		} else {
      			// Any other title, including one not expected, gets the markerred icon.
      			googleMap.addMarker(new MarkerOptions()
      			.position(reportLatLng)
      			.title(oneObject.getString("title"))
      			.icon(BitmapDescriptorFactory.fromResource(R.drawable.markerred)));
      		}
  		}
  		
      } catch(Exception e) {
      	  Log.i("log_tag", "Failed Other");
          e.printStackTrace();
      }
  }

  @Override
  protected void onPause() {
      super.onPause();
      // Catching Throwable stops a failed release from breaking the pause.
      try {
    	  wl.release();
      } catch (Throwable t) {
    	  
      }
  }

  @Override
  public void onDestroy() {
      super.onDestroy();
  }
  
  public void goReport(View view) {
		Intent i = new Intent(this, Report.class);
		startActivity(i);
  }
  
}
