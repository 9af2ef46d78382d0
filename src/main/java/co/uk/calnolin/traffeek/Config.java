package co.uk.calnolin.traffeek;

public interface Config {
	// Push notification registration endpoint
	static final String YOUR_SERVER_URL ="http://www.push-server.example/financial/pushnoteandroid.php";
	
	// Google project id
	static final String GOOGLE_SENDER_ID = "YOUR_GOOGLE_SENDER_ID"; 

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCM Android Example";

	/**
	 * Intent action string; the package prefix keeps it apart from other apps' actions.
	 */
	static final String DISPLAY_MESSAGE_ACTION =
	        "co.uk.calnolin.traffeek.DISPLAY_MESSAGE";

	static final String EXTRA_MESSAGE = "message";
}
