/*
 * Shows a username and password form, fills it from saved values when it can, and sends the
 * credentials with a device identifier to a remote login endpoint. On success it stores the
 * returned server data and moves on to DemoActivity. On start, checkSavedPIN fills the fields from
 * UserDefaults, or, once read-storage permission is granted, from a credentials file and an
 * identifier file. A login tap goes through attemptLogin, which settles the udid field, saves it
 * and calls performLogin. performLogin sends the request on an IO thread and handles the JSON
 * reply on the main thread, while simulateProgressUpdate animates the progress HUD.
 */
package com.draretec.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.utils.Connectivity;
import app.utils.FProgressHUD;
import app.utils.UserDefaults;

import com.draretec.Application;
import com.draretec.pro.R;
import com.draretec.requestHandler.ApiUtils;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    AppCompatEditText usernameField, passwordField;
    Button loginButton;
    /**
     * Device identifier sent with every login. checkSavedPIN sets it from UserDefaults or
     * udid.txt, and attemptLogin fills it when it is still null or empty.
     */
    String udid;
    ImageView visionIcon;
    TextView statusText;
    FProgressHUD progressHud;

    /**
     * Turns five Build string lengths, each taken mod 10, into a digit string. That string's hash
     * becomes the high 64 bits of the UUID and the seed's hash the low 64 bits. For example,
     * lengths 12, 7, 15, 6 and 9 give "27569". The same device and seed always give the same
     * result. If hashing the seed throws, as with a null seed, the fixed string "serial" is hashed
     * in its place.
     */
    public static String UniqueDeviceId(String seed) {
        String m_szDevIDShort = "" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.PRODUCT.length() % 10);
        try {
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), seed.hashCode());
            return deviceUuid.toString();
        } catch (Exception e) {
            String serial = "serial";
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            return deviceUuid.toString();
        }
    }

    private void checkSavedPIN() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // Saved values are used only when both the username and the udid are non-empty. The
        // password is restored along with them even if it is empty.
        if (!userDefaults.getUserName().isEmpty() && !userDefaults.getUdid().isEmpty()) {
            usernameField.setText(userDefaults.getUserName());
            passwordField.setText(userDefaults.getPassword());
            udid = userDefaults.getUdid();
        } else {
            // If permission is denied, the fields stay blank and udid stays unset, so attemptLogin
            // will create an identifier on the first tap.
            Permissions.check(LoginActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                }

                @Override
                public void onGranted() {
                    String text = readFile();
                    // Either read can return null, and attemptLogin treats a null udid the same as
                    // no identifier.
                    udid = readFileForUDID();
                    if (text != null && !text.isEmpty()) {
                        // Strips the newlines that readFile appends so the split works on one
                        // line. For example, "alice~~secret\n" gives username "alice" and password
                        // "secret". Only the first two pieces are used.
                        text = text.replace("\n", "");
                        String[] credentials = text.split("~~");
                        String username = credentials[0];
                        String password = credentials[1];

                        // runOnUiThread makes the field updates run on the UI thread, whichever
                        // thread delivers the permission callback.
                        runOnUiThread(() -> {
                            usernameField.setText(username);
                            passwordField.setText(password);
                        });
                    }
                }
            });
        }
    }

    /**
     * Reads cred.txt from a folder named by the app string resource inside internal files storage.
     * Returns null if the folder or file is missing. Otherwise it returns every line with '\n'
     * appended, or the text read so far if an IOException occurs.
     */
    final String readFile() {
        File folder = new File(getFilesDir().getAbsolutePath()
                + "/" + getString(R.string.app));
        if (!folder.exists()) {
            return null;
        }

        File file = new File(folder, "cred.txt");
        if (!file.exists()) {
            return null;
        }

        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString();
    }

    /**
     * Works the same way as readFile, but reads udid.txt from external storage. The result is
     * trimmed, so a one-line file yields the bare identifier and an empty file yields "".
     */
    final String readFileForUDID() {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getString(R.string.app));
        if (!folder.exists()) {
            return null;
        }

        File file = new File(folder, "udid.txt");
        if (!file.exists()) {
            return null;
        }

        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString().trim();
    }

    /**
     * Shows the HUD and starts the animated progress before the request goes out. The two fixed
     * string arguments are passed through unchanged. Only response_code "1" together with a
     * non-empty ip_bundle counts as success. Both onNext and onError re-enable the button that
     * attemptLogin disabled.
     */
    void performLogin(String configUrl, String username, String password, String udid) {
        progressHud.show();
        simulateProgressUpdate();
        ApiUtils.getAPIService().login(configUrl, username, password, udid, "192", "4")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String response) {
                        loginButton.setEnabled(true);
                        progressHud.dismiss();
                        // An empty body is treated the same way as a network failure.
                        if (response == null || response.equalsIgnoreCase("")) {
                            statusText.setText("Could not connect to server.");
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Missing keys or malformed JSON throw here or in the lookups
                                // below. The catch at the end shows the exception message in
                                // statusText.
                                if (jsonObject.getString("response_code").equals("1")) {
                                    String server_ip = jsonObject.getString("server_ip");
                                    String server_ip_du = jsonObject.getString("server_ip_du");
                                    String remaining_days = jsonObject.getString("expire_in_days");
                                    JSONArray serverArray = jsonObject.getJSONArray("ip_bundle");
                                    String validity_date = jsonObject.getString("validity_date");
                                    // org.json's getJSONArray throws rather than returning null,
                                    // so in practice the length test decides between success and
                                    // "No server available."
                                    if (serverArray != null && serverArray.length() > 0) {
                                        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                        userDefaults.setUserName(username);
                                        userDefaults.setPassword(password);
                                        userDefaults.setServerList(serverArray.toString());
                                        userDefaults.setServer(server_ip);
                                        userDefaults.setDuServer(server_ip_du);
                                        userDefaults.setRemainingDays(remaining_days);
                                        userDefaults.setValidity(validity_date);
                                        userDefaults.setLoggedIn(true);
                                        userDefaults.save();

                                        // The credentials file is written only if write permission
                                        // was already granted. This path never prompts for it.
                                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        if (Application.hasPermissions(getApplicationContext(), permissions)) {
                                            Application.getInstance().writeCredentialsFile(username, password);
                                        }

                                        // openDemoActivity finishes this activity, but the rest of
                                        // this callback still runs, so the push ID update below
                                        // still happens.
                                        openDemoActivity();

                                        if (!userDefaults.getOneSignalID().isEmpty())
                                            Application.getInstance().updatePushID();
                                    } else {
                                        statusText.setText("No server available.");
                                    }
                                } else {
                                    String message = jsonObject.getString("message");
                                    statusText.setText(message);
                                    // A rejection message containing "cannot use" clears the
                                    // server list and the logged-in flag. SplashActivity then
                                    // opens the login screen on the next launch.
                                    if (!message.isEmpty() && message.contains("cannot use")) {
                                        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                        userDefaults.setServerList("");
                                        userDefaults.setLoggedIn(false);
                                        userDefaults.save();
                                    }
                                }
                            } catch (Exception e) {
                                statusText.setText("" + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        loginButton.setEnabled(true);
                        progressHud.dismiss();
                        statusText.setText("Could not connect to server.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to every view
        // in this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * A udid that is already known is saved and used straight away. Otherwise one is derived and
     * saved, and write permission is requested. The login runs whether or not permission is
     * granted. The button is disabled before every request, and performLogin's callbacks enable it
     * again.
     */
    void attemptLogin() {
        statusText.setText("");
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        if (udid != null && udid.length() != 0) {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(udid);
            userDefaults.save();
            loginButton.setEnabled(false);
            performLogin(userDefaults.getConfigURL(), username, password, udid);
        } else {
            // ANDROID_ID can be null, in which case the fallback is UniqueDeviceId seeded with the
            // app string resource.
            udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (udid == null)
                udid = UniqueDeviceId(getString(R.string.app));

            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(udid);
            userDefaults.save();

            Permissions.check(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    loginButton.setEnabled(false);
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    // A fresh UserDefaults is created here, and its getConfigURL() is what the
                    // request is sent to.
                    performLogin(userDefaults.getConfigURL(), username, password, udid);
                }

                @Override
                public void onGranted() {
                    // The identifier file is written on a background task, and the login does not
                    // wait for it to finish.
                    Application.getInstance().runInBackground(() -> Application.getInstance().writeUDIDToSDFile(udid));
                    loginButton.setEnabled(false);
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    performLogin(userDefaults.getConfigURL(), username, password, udid);
                }
            });
        }
    }

    void openDemoActivity() {
        // Sets the application-wide isOpenConnect flag before DemoActivity starts. finish() takes
        // this screen off the back stack.
        Application.isOpenConnect = true;
        Intent intent = new Intent(LoginActivity.this, DemoActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameField = findViewById(R.id.et_username);
        passwordField = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);
        statusText = findViewById(R.id.tv_status);
        visionIcon = findViewById(R.id.iv_vision);

        visionIcon.setOnClickListener(view -> {
            // Switches between masked and plain text by checking whether the current
            // transformation is the password singleton. HideReturnsTransformationMethod shows the
            // text unmasked.
            if (passwordField.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                visionIcon.setImageResource(R.drawable.icon_vision_on);
                passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                visionIcon.setImageResource(R.drawable.icon_vision_off);
                passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        loginButton.setOnClickListener(view -> {
            String username = usernameField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();

            // Whitespace-only input trims to empty, and then the tap does nothing and shows no
            // message.
            if (!username.isEmpty() && !password.isEmpty()) {
                if (Connectivity.isConnected(getApplicationContext())) {
                    attemptLogin();
                } else {
                    Toast.makeText(getApplicationContext(), "Please check your internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The HUD must exist before any login tap, because performLogin shows it and its callbacks
        // dismiss it. Auto-dismiss is off, so it stays up until one of those callbacks runs.
        progressHud = FProgressHUD.create(this)
                .setStyle(FProgressHUD.Style.PIE_DETERMINATE)
                .setAutoDismiss(false)
                .setLabel("Please wait");

        // Runs after the fields are bound, because it may write into them.
        checkSavedPIN();
    }

    /**
     * Starts a new handler loop on each call. The first tick comes after 50 ms and each later tick
     * 30 ms apart, with the pie advancing one step of 100 per tick.
     */
    public void simulateProgressUpdate() {
        progressHud.setMaxProgress(100);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int progress = 0;

            @Override
            public void run() {
                progress++;
                // When the count reaches 100 it goes back to 0, so the pie restarts about every 3
                // seconds (100 ticks of 30 ms). Because of this, the progress < 100 test below
                // always passes.
                if (progress == 100) {

                    progress = 0;
                }
                progressHud.setProgress(progress);
                // In practice the loop stops only when the HUD is no longer showing, which is once
                // onNext or onError has dismissed it.
                if (progress < 100 && progressHud.isShowing()) {
                    handler.postDelayed(this, 30);
                } else {
                    progress = 0;
                }
            }
        }, 50);
    }
}
