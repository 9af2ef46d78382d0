/*
 * Robolectric tests for the first start and every way in: push registration on launch, the Login
 * hub, account creation, email login, LoginFacebook and password reset. Assertions read the stored
 * MYID, MYEMAIL and REGID preferences, toasts, panel visibility and the requests in serverLog. A
 * fresh email per test keeps accounts made on the server from clashing across tests.
 */
package co.uk.calnolin.traffeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends UserSteps {

    /**
     * JUnit makes a new instance for each test, so nanoTime gives each test its own address; an
     * address is only taken when one test registers it twice.
     */
    final String email = "driver" + System.nanoTime() + "@mail.example";

    @Test
    public void startWithoutIdRegistersForPushAndOpensLogin() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Launching with no saved id must obtain a push registration id and open Login.
        assertFalse(GCMRegistrar.getRegistrationId(main).isEmpty());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushIdReachesServerAndIsSentAsUidOnSignUp() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String regId = GCMRegistrar.getRegistrationId(main.get());
        main.pause().resume(); // back from Login: the id goes to the push server
        idle();
        assertTrue(serverLog().contains("/financial/pushnoteandroid.php?regId=" + regId));
        // The id has been sent but not stored; REGID stays empty until a later resume finds it
        // registered on the server.
        assertEquals("", prefs().getString("REGID", ""));
        main.pause().resume(); // back again: registered there, so it is kept
        assertEquals(regId, prefs().getString("REGID", ""));

        Login login = opened(main.get(), Login.class);
        click(login, R.id.doCreate);
        LoginCreate create = opened(login, LoginCreate.class);
        type(create, R.id.myEmail, email);
        type(create, R.id.myPassword, "secret");
        click(create, R.id.doCreate);
        // The sign-up request carries the stored push id as uid, with the @ in the email encoded
        // as %40.
        assertTrue(serverLog().contains("register.php?email=" + email.replace("@", "%40") + "&password=secret&uid=" + regId));
    }

    @Test
    public void pushMessageShowsToast() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.sendBroadcast(new Intent("co.uk.calnolin.traffeek.DISPLAY_MESSAGE").putExtra("message", "Queue on the A1"));
        idle();
        // The broadcast's message extra appears in a toast after the Got Message: prefix.
        assertEquals("Got Message: Queue on the A1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginScreenOpensEachWayInAndClosesOnceSignedIn() {
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        Login login = controller.get();
        click(login, R.id.disclaimer);
        assertEquals(View.GONE, visibility(login, R.id.disclaimer));
        int[] buttons = {R.id.doEek, R.id.doFacebook, R.id.doCreate, R.id.doForgot};
        Class<?>[] screens = {LoginEek.class, LoginFacebook.class, LoginCreate.class, LoginForgot.class};
        for (int i = 0; i < buttons.length; i++) {
            click(login, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(login.isFinishing());
        // Login stays open until a MYID exists; storing one and resuming the screen makes it
        // close.
        prefs().edit().putString("MYID", "7").commit();
        controller.pause().resume();
        assertTrue(login.isFinishing());
    }

    @Test
    public void newAccountSignsInAndWrongPasswordIsRefused() {
        LoginCreate create = Robolectric.setupActivity(LoginCreate.class);
        type(create, R.id.myEmail, email);
        type(create, R.id.myPassword, "secret");
        click(create, R.id.doCreate);
        assertEquals(View.VISIBLE, visibility(create, R.id.logincreateDone));
        assertEquals(View.GONE, visibility(create, R.id.logincreate));

        LoginEek eek = Robolectric.setupActivity(LoginEek.class);
        type(eek, R.id.myEmail, email);
        type(eek, R.id.myPassword, "wrong");
        // The same LoginEek screen handles the wrong password and then the right one; a refusal
        // leaves MYID empty and the screen open.
        click(eek, R.id.doLogin);
        assertEquals("Invalid Login Details", ShadowToast.getTextOfLatestToast());
        assertFalse(eek.isFinishing());
        assertEquals("", prefs().getString("MYID", ""));

        type(eek, R.id.myPassword, "secret");
        click(eek, R.id.doLogin);
        assertTrue(eek.isFinishing());
        assertNotEquals("", prefs().getString("MYID", ""));
        // Success stores a non-empty id and exactly the typed email.
        assertEquals(email, prefs().getString("MYEMAIL", ""));
    }

    @Test
    public void newAccountRefusesEmptyOrTakenEmail() {
        LoginCreate create = Robolectric.setupActivity(LoginCreate.class);
        click(create, R.id.doCreate);
        assertEquals("Attempt to create new account failed: Please enter an email address", ShadowToast.getTextOfLatestToast());
        type(create, R.id.myEmail, email);
        click(create, R.id.doCreate);
        LoginCreate again = Robolectric.setupActivity(LoginCreate.class);
        type(again, R.id.myEmail, email);
        click(again, R.id.doCreate);
        // The address created by the first screen is refused on the second, and the done panel
        // stays hidden.
        assertEquals("Attempt to create new account failed: That email address is already registered", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(again, R.id.logincreateDone));
    }

    @Test
    public void facebookRedirectSignsInAsTheSameUserEachTime() {
        LoginFacebook facebook = Robolectric.setupActivity(LoginFacebook.class);
        WebView webview = (WebView) facebook.findViewById(R.id.webview);
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview,
                "http://www.facebook.com/connect/login_success.html#access_token=tok" + RUN + "&expires_in=5183");
        idle();
        assertTrue(facebook.isFinishing());
        String id = prefs().getString("MYID", "");
        assertNotEquals("", id);
        assertTrue(prefs().getString("MYEMAIL", "").endsWith("@mail.example"));

        prefs().edit().clear().commit();
        click(facebook, R.id.doLogin);
        // After the preferences are wiped, signing in again from the same screen restores the same
        // id.
        assertEquals(id, prefs().getString("MYID", ""));
    }

    @Test
    public void signUpAndFacebookSayTheyFailedWhenTheNetworkIsDown() {
        Signal.lost = true;
        LoginCreate create = Robolectric.setupActivity(LoginCreate.class);
        type(create, R.id.myEmail, email);
        click(create, R.id.doCreate);
        // With Signal.lost set, sign-up reports no reply and keeps the done panel hidden, while
        // LoginFacebook shows the invalid-details toast and stays open.
        assertEquals("Attempt to create new account failed: no reply from the server", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(create, R.id.logincreateDone));

        LoginFacebook facebook = Robolectric.setupActivity(LoginFacebook.class);
        click(facebook, R.id.doLogin);
        assertEquals("Invalid Login Details", ShadowToast.getTextOfLatestToast());
        assertFalse(facebook.isFinishing());
    }

    @Test
    public void forgottenPasswordReachesServerAndShowsDone() throws Exception {
        LoginForgot forgot = Robolectric.setupActivity(LoginForgot.class);
        type(forgot, R.id.myEmail, email);
        click(forgot, R.id.doReset);
        // The reset request carries the email with @ encoded as %40, and the request form gives
        // way to the done panel.
        assertTrue(serverLog().contains("get_password.php?txtEmail=" + email.replace("@", "%40")));
        assertEquals(View.VISIBLE, visibility(forgot, R.id.resetIsDone));
        assertEquals(View.GONE, visibility(forgot, R.id.resetRequest));
    }
}
