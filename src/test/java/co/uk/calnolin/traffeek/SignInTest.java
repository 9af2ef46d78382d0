package co.uk.calnolin.traffeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void startWithoutIdRegistersForPushAndOpensLogin() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertFalse(GCMRegistrar.getRegistrationId(main).isEmpty());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
