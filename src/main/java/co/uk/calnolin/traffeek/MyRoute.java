/*
 * Shows the myroute layout and offers two click handlers, one opening RouteTraffic and the other
 * AddARoute.
 */
package co.uk.calnolin.traffeek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MyRoute extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myroute);

	}
    /**
     * Public with a View argument so the layout can bind it as a click handler.
     */
    public void doViewTraffic(View v)
    {
    	Intent i = new Intent(this,RouteTraffic.class);
        startActivity(i);
    }
    public void doEditRoute(View v)
    {
    	Intent i = new Intent(this,AddARoute.class);
        startActivity(i);
    }	
}
