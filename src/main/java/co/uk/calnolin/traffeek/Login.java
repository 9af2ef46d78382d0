/*
 * Screen with a disclaimer image and four buttons that each open another screen on top of it;
 * whenever it comes to the front it closes itself if a user id is stored in "MyPrefsFile".
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class Login extends Activity {
	public static final String PREFS_NAME = "MyPrefsFile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
	}
    
    public void removeDisclaimer(View v) {
    	// GONE also removes the image's space from the layout.
    	ImageButton btn = (ImageButton) findViewById(R.id.disclaimer);
    	btn.setVisibility(View.GONE);
    }
    
    public void doEek(View v) {
    	Intent i = new Intent(this, LoginEek.class);     
        startActivity(i);
    }

    public void doFacebook(View v) {
    	Intent i = new Intent(this, LoginFacebook.class);     
        startActivity(i);
    }

    public void doCreate(View v) {
    	Intent i = new Intent(this, LoginCreate.class);     
        startActivity(i);
    }

    public void doForgot(View v) {
    	Intent i = new Intent(this, LoginForgot.class);     
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
    	// Check if logged in and if so then we need to skip the login page
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// onResume runs on first display and again when a screen opened from here closes, so once
		// MYID is non-empty this screen closes on its next return to the front.
		String myID = settings.getString("MYID", "");
		if (myID.length() > 0) {
        	finish();
		}
    }
	
}
