/*
 * Shows the email saved at sign-in, read from the same MyPrefsFile preferences that LoginEek
 * writes.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

public class Profile extends Activity {
	public static final String PREFS_NAME = "MyPrefsFile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		// Show the signed-in account
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		TextView myEmail = (TextView) findViewById(R.id.myEmail);
		// Shows an empty label when no email has been saved yet.
		myEmail.setText(settings.getString("MYEMAIL", ""));
	}
}
