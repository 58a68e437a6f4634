/*
 * Robolectric tests for how SplashActivity routes on start-up and loads its remote config, plus
 * polling helpers that LoginActivityTest also uses. With a config URL already saved, it goes to
 * Login, or to Demo once logged in. Without one, it fetches config/remote from the document server
 * at firestore.url, a MockWebServer here, and stores the URLs it returns.
 */
package com.draretec.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import app.utils.UserDefaults;

import com.draretec.pro.R;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final UserDefaults userDefaults = new UserDefaults(RuntimeEnvironment.getApplication());
    private final MockWebServer server = new MockWebServer();

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), running pending main-looper tasks each time
     * so results posted from background threads get handled. On a timeout it returns silently and
     * leaves the caller's assertion to fail.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the class name of the next activity started by the given one. If none starts within
     * the wait, getNextStartedActivity gives null and this throws NullPointerException.
     */
    static String opened(android.app.Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsVersionAndOpensLoginOrDemoWithStoredConfig() throws Exception {
        // A saved config URL means no server is enqueued here, so the splash must route without
        // fetching.
        userDefaults.setConfigURL("http://localhost/login");
        userDefaults.save();
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("Version: 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(LoginActivity.class.getName(), opened(activity));
        // Both instances share the same preferences file, so the second splash sees the committed
        // flag and opens Demo.
        userDefaults.setLoggedIn(true);
        userDefaults.save();
        assertEquals(DemoActivity.class.getName(), opened(Robolectric.setupActivity(SplashActivity.class)));
    }

    @Test
    public void loadsRemoteConfigThenOpensLogin() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"so_url\":\"http://h/login\",\"push_url\":\"http://h/push\"}"));
        // firestore.url is the prefix that DocumentReference puts before config/remote, as the
        // asserted path shows.
        System.setProperty("firestore.url", server.url("/documents/").toString());
        assertEquals(LoginActivity.class.getName(), opened(Robolectric.setupActivity(SplashActivity.class)));
        assertEquals("/documents/config/remote", server.takeRequest().getPath());
        // so_url is saved as the config URL and push_url as the push URL.
        assertEquals("http://h/login", userDefaults.getConfigURL());
        assertEquals("http://h/push", userDefaults.getPushUrl());
    }

    @Test
    public void toastsWhenConfigMissingOrUnreachable() throws Exception {
        // A 404 gives a document that does not exist and the first message. After shutdown the
        // fetch itself fails, giving the second, differently worded message.
        server.enqueue(new MockResponse().setResponseCode(404));
        System.setProperty("firestore.url", server.url("/").toString());
        Robolectric.setupActivity(SplashActivity.class);
        // Waits on the toast count so each step sees its own message.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Something wrong with google.", ShadowToast.getTextOfLatestToast());
        server.shutdown();
        Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Somethings wrong with google.", ShadowToast.getTextOfLatestToast());
    }
}
