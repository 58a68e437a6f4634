/*
 * Robolectric tests that drive LoginActivity against a MockWebServer serving the login and push
 * endpoints. The login helper saves the server's /login URL as the config URL before starting the
 * activity, so every click posts there. body() then reads the recorded requests in order. The
 * tests cover prefilling from preferences or from files, the password visibility toggle, and a
 * successful first login with its saved flag, written files and push call. They also cover error
 * answers, a dead server, an empty password and being offline.
 */
package com.draretec.activity;

import static com.draretec.activity.SplashActivityTest.opened;
import static com.draretec.activity.SplashActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.ImageView;
import android.widget.TextView;

import app.utils.UserDefaults;

import com.draretec.Application;
import com.draretec.pro.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A response_code of 1 is the answer the success test expects to lead on to DemoActivity.
     */
    private static final String SUCCESS = "{\"response_code\":\"1\",\"server_ip\":\"a\",\"server_ip_du\":\"b\","
            + "\"expire_in_days\":\"30\",\"ip_bundle\":[\"a\"],\"validity_date\":\"2027-01-15\"}";
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final UserDefaults userDefaults = new UserDefaults(app);
    private final MockWebServer server = new MockWebServer();
    /**
     * Matches the folder that Application.writeFile creates under external storage, so
     * R.string.app is expected to be Pro.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Pro");

    private LoginActivity login(String password) {
        userDefaults.setConfigURL(server.url("/login").toString());
        userDefaults.save();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // A null password skips typing, so whatever the activity prefilled is submitted.
        if (password != null) {
            activity.usernameField.setText("anna");
            activity.passwordField.setText(password);
        }
        activity.loginButton.performClick();
        return activity;
    }

    private String body() throws InterruptedException {
        // Waits up to five seconds for the next request. On a timeout takeRequest returns null and
        // getBody throws NullPointerException.
        return server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
    }

    @Test
    public void fillsFieldsFromSavedUser() {
        userDefaults.setUserName("anna");
        userDefaults.setPassword("secret");
        userDefaults.setUdid("dev-1");
        userDefaults.save();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("anna", activity.usernameField.getText().toString());
        assertEquals("secret", activity.passwordField.getText().toString());
    }

    @Test
    public void fillsFieldsFromFilesAndLogsInWithTheWrittenUdid() throws Exception {
        // Read access lets the activity load the credentials and udid files that the next two
        // lines write.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.writeCredentialsFile("anna", "secret");
        app.writeUDIDToSDFile("dev-1");
        // An empty answer is enough, because only the sent request is checked.
        server.enqueue(new MockResponse());
        assertEquals("secret", login(null).passwordField.getText().toString().trim());
        // The & on both sides makes the check cover the whole udid value, dev-1, which came from
        // the file.
        assertTrue(body().contains("&udid=dev-1&"));
    }

    @Test
    public void visionIconShowsAndHidesPassword() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ImageView icon = activity.findViewById(R.id.iv_vision);
        icon.performClick();
        // One click shows the password as plain text and switches the icon to vision_on, and a
        // second click restores vision_off.
        assertEquals(HideReturnsTransformationMethod.getInstance(), activity.passwordField.getTransformationMethod());
        assertEquals(R.drawable.icon_vision_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertEquals(R.drawable.icon_vision_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void firstLoginSavesAccountWritesFilesAndSendsPushId() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Fixes ANDROID_ID so the expected udid, android-7, is known in advance.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        // Written straight into the preferences file, because UserDefaults only reads
        // onesignal_id.
        app.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE).edit().putString("onesignal_id", "push-9")
                .putString("push_url", server.url("/push").toString()).commit();
        server.enqueue(new MockResponse().setBody(SUCCESS));
        LoginActivity activity = login("secret");
        // Checked right after the click, while the progress dialog is still up.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(DemoActivity.class.getName(), opened(activity));
        // The first request is the login form, with fields in the order of APIService.login and
        // with version 192 and device_type 4 as the activity sends them.
        assertEquals("username=anna&password=secret&udid=android-7&version=192&device_type=4", body());
        // The second request matches the form that Application.updatePushID sends to the push URL,
        // carrying the stored onesignal_id.
        assertEquals("username=anna&udid=android-7&push_id=push-9", body());
        assertTrue(userDefaults.isLoggedIn());
        // The udid file appears asynchronously, so the test polls for it before reading.
        waitFor(() -> new File(folder, "udid.txt").exists());
        assertEquals("android-7", Files.readString(new File(folder, "udid.txt").toPath()));
        assertEquals("anna~~secret", Files.readString(new File(app.getFilesDir(), "Pro/cred.txt").toPath()));
    }

    @Test
    public void loginErrorPaths() throws Exception {
        // Staged here and committed by the save() in login(). Round 0 (code 0) keeps the flag
        // true, round 1 (code 2) turns it false, and it stays false for the later rounds.
        userDefaults.setLoggedIn(true);
        server.enqueue(new MockResponse().setBody("{\"response_code\":\"0\",\"message\":\"Wrong password\"}"));
        server.enqueue(new MockResponse().setBody("{\"response_code\":\"2\",\"message\":\"You cannot use it\"}"));
        // An empty body gives the same message as an unreachable server.
        server.enqueue(new MockResponse());
        String[] expected = {"Wrong password", "You cannot use it", "Could not connect to server.", "Could not connect to server."};
        for (int i = 0; i < expected.length; i++) {
            // Round 3 shuts the server down, so its request fails to connect.
            if (i == 3) {
                server.shutdown();
            }
            TextView status = login("secret").statusText;
            // The status text is set asynchronously, so the test polls until it holds something.
            waitFor(() -> status.length() > 0);
            assertEquals(expected[i], status.getText().toString());
            assertEquals(i == 0, userDefaults.isLoggedIn());
        }
        // After one second of idling, nothing remains scheduled on the main looper, which shows
        // the activity leaves no pending delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // body() takes the first recorded request, so this checks that round 0 sent the udid
        // computed by LoginActivity.UniqueDeviceId for Pro.
        assertTrue(body().contains("&udid=" + LoginActivity.UniqueDeviceId("Pro") + "&"));
        // Three requests reached the server, because round 3 never connected.
        assertEquals(3, server.getRequestCount());
        // With an empty password no request is made. The count check below covers both this
        // attempt and the offline one.
        login("");
        // With null active network info, Connectivity.isConnected returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login("secret");
        assertEquals("Please check your internet", ShadowToast.getTextOfLatestToast());
        assertEquals(3, server.getRequestCount());
    }
}
