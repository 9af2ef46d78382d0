/*
 * Lets the user enter or change a route name, prefilled from the shared Routes.chosenRoute, then
 * stores it back there and opens the DriveRoute screen.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class AddARoute extends Activity {
	EditText routeName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addaroute);

    	routeName = (EditText) findViewById(R.id.routename);
    	routeName.setText(Routes.chosenRoute);
	}

	public void doAddRoute(View v) {
		String thisRouteName = routeName.getText().toString();
		Log.i("Entered", thisRouteName);
		// A name of zero or one character does nothing and the screen stays open; finishing after
		// the start keeps Back from returning here.
		if (thisRouteName.length() > 1) {
			Routes.chosenRoute = thisRouteName;
			
			// Now go to new screen
			Intent routeIntent = new Intent(this, DriveRoute.class);
			startActivity(routeIntent);

			finish();
		}
	}
}
