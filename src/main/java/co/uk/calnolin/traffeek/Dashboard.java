/*
 * Menu screen whose button handlers each open another screen on top of this one, so Back from any
 * of them returns here.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class Dashboard extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
	}

	public void doRoutes(View v) {
		Intent intent = new Intent(this, Routes.class);
		startActivity(intent);
	}

	public void doProfile(View v) {
		Intent intent = new Intent(this, Profile.class);
		startActivity(intent);
	}

	public void doReports(View v) {
		Intent intent = new Intent(this, Reports.class);
		startActivity(intent);
	}

	public void doSettings(View v) {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}

	/**
	 * Closes this screen instead of opening one, returning to the screen below it on the back
	 * stack.
	 */
	public void goMap(View v) {
		finish();
	}

	public void goReport(View v) {
		Intent intent = new Intent(this, Report.class);
		startActivity(intent);
	}
}
