/*
 * Checks the push token path. A new token from MyFirebaseMessagingService is saved under
 * FIREBASE_TOKEN and sent to the signed-in session, and a later app start sends the saved token to
 * a fresh session.
 */
package app.lorvetra.melker;

import static app.lorvetra.melker.Harness.await;
import static app.lorvetra.melker.Harness.signIn;
import static app.lorvetra.melker.Harness.stub;
import static org.junit.Assert.assertEquals;

import app.lorvetra.melker.push.MyFirebaseMessagingService;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void newPushTokenIsStoredAndSentAndEachStartSendsItAgain() {
        String token = signIn();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-1");
        assertEquals("push-1", App.getShared().getString(KeyWords.FIREBASE_TOKEN.name(), ""));
        await("the push token to reach the backend", () -> "push-1".equals(stub().firebaseToken(token)));

        App.getShared().edit().remove(KeyWords.TOKEN.name()).apply();
        String next = signIn();
        // Rerunning the application's onCreate acts as a new start. Only the saved push-1 can make
        // the second wait pass.
        RuntimeEnvironment.getApplication().onCreate();
        await("the push token to be sent again", () -> "push-1".equals(stub().firebaseToken(next)));
    }
}
