/*
 * Records the route in the background: once started, it listens for GPS fixes and appends each one
 * as a small JSON object to the DRIVEROUTE string in the shared "MyPrefsFile" preferences, which
 * DriveRoute clears before starting it and reads when saving. The listener is registered in
 * onStartCommand and removed in onDestroy, so onDestroy needs onStartCommand to have run first.
 */
package co.uk.calnolin.traffeek;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.util.Timer;
import java.util.TimerTask;

public class LocationServices extends Service implements LocationListener {
	public static final String PREFS_NAME = "MyPrefsFile";
    LocationRequest locationRequest;
    LocationClient locationClient;
    /**
     * Last recorded position, starting at 0,0, used as the reference for the distance check on the
     * next fix.
     */
    public static Double longitude = 0.0;
    public static Double latitude = 0.0;
	private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("INSERVICE", "onCreate");
    }
    
    @Override
    public void onDestroy() {
        Log.i("INSERVICE", "onDestroy");
    	locationManager.removeUpdates(this);
        super.onDestroy();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createLocationRequest();
        
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asks GPS for fixes no more often than every 300000 ms (five minutes) and at least 1000 m
        // apart.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 1000, this);
        
		return super.onStartCommand(intent, flags, startId);
    }
    
    public void loopy() {
    	Timer timer = new Timer();
		timer.schedule(new TimerTask() {
		    @Override
		    public void run() {
		    }
		}, 2000);
    }
    
	protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(600000);    // In milliseconds
        locationRequest.setFastestInterval(300000);
    }

    @Override
	public void onLocationChanged(Location location) {
        float[] curDist = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, curDist);
        if (Math.round(curDist[0]) > -400) {
        	latitude = location.getLatitude();
        	longitude = location.getLongitude();
        	//store data
    		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    		// Each fix is read, appended and committed in turn, so the string grows as
    		// comma-separated objects with no enclosing brackets, such as
    		// {"lng":"-1.5","lat":"53.2"},{"lng":"-1.4","lat":"53.3"}; the comma is added only
    		// when the list already has content.
    		String locs = settings.getString("DRIVEROUTE", "");
    		if (locs.length() > 0) {
    			locs += ",";
    		}
    		locs += "{\"lng\":\"" + longitude + "\",\"lat\":\"" + latitude + "\"}";
    		Log.i("MyRoute", locs);
    		
    		SharedPreferences.Editor editor = settings.edit();
            editor.putString("DRIVEROUTE", locs );
			editor.commit();
        }
	}
	
    @Override
	public IBinder onBind(Intent intent) {
        Log.i("INSERVICE", "onBind");
        return null;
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

	
	
}
