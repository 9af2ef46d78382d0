/*
 * Keeps app-wide helpers on the Application object. It offers a check for a connected active
 * network and a blocking call that sends the push registration id to the server and records
 * success with GCMRegistrar. It also holds one wake lock in a field, so acquire and release calls
 * from any screen act on the same lock.
 */
package co.uk.calnolin.traffeek;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Controller extends Application {

	private PowerManager.WakeLock wakeLock;

	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or no active network gives false; only an active network
		// that reports itself connected gives true.
		NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Sends the push registration id to the server and, when it takes it, marks it registered there
	public void register(Context context, String regId) {
		Log.i(Config.TAG, "registering device");
		// Stays empty when any step of the request throws, so a failed request falls to the else
		// branch and logs an empty reply.
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Config.YOUR_SERVER_URL + "?regId=" + URLEncoder.encode(regId));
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
			result = sb.toString();
		} catch (Exception e) {
			Log.i("log_tag", "Failed Other");
			e.printStackTrace();
		}
		// Any reply containing the letters ok, in any case, counts as accepted, for example OK
		// followed by a newline.
		if (result.toLowerCase().contains("ok")) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		} else {
			Log.i(Config.TAG, "Register failed:" + result);
		}
	}

	public void acquireWakeLock(Context context) {
		// Releasing the previous lock first means at most one lock is held through this field, so
		// repeated acquire calls do not stack.
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Cleared after release so that a second releaseWakeLock call does nothing.
		wakeLock = null;
	}
}
