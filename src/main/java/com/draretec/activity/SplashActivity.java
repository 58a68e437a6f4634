/*
 * Shows the app version, then picks the first real screen. If a config URL is already stored, it
 * routes at once by the logged-in flag. Otherwise it fetches a remote document, stores the URLs it
 * contains, and routes only when so_url is present. A missing document or a failed fetch shows a
 * toast and leaves the app on this screen.
 */
package com.draretec.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.utils.UserDefaults;

import com.draretec.Application;
import com.draretec.pro.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Both open methods call finish(), so pressing Back never returns to this screen.
     */
    void openDemoActivity() {
        Intent intent = new Intent(SplashActivity.this, DemoActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void openLoginActivity() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void loadRemoteConfig() {

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());

        // The listeners run later, when the asynchronous fetch completes. They use the
        // UserDefaults instance created above.
        Application.getInstance().ref.get().addOnSuccessListener(documentSnapshot -> {
            if (documentSnapshot != null && documentSnapshot.exists()) {
                String soUrl = documentSnapshot.getString("so_url");
                String resetUrl = documentSnapshot.getString("reset_url");
                userDefaults.setPushUrl(documentSnapshot.getString("push_url"));

                userDefaults.setPrivacyUrl(documentSnapshot.getString("privacyUrl"));
                userDefaults.setAboutUrl(documentSnapshot.getString("aboutUrl"));
                userDefaults.setTermUrl(documentSnapshot.getString("termUrl"));
                userDefaults.setFaqUrl(documentSnapshot.getString("faqUrl"));
                userDefaults.setDisclaimerUrl(documentSnapshot.getString("disclaimerUrl"));
                // The informational URLs are saved even when so_url is absent. In that case no
                // screen is opened and no message is shown.
                userDefaults.save();

                if (soUrl != null && !soUrl.isEmpty()) {
                    userDefaults.setConfigURL(soUrl);
                    // reset_url is stored only together with a non-empty so_url.
                    userDefaults.setReseturl(resetUrl);
                    userDefaults.save();
                    if (userDefaults.isLoggedIn()) {
                        openDemoActivity();
                    } else {
                        openLoginActivity();
                    }
                }

            } else {
                Toast.makeText(getApplicationContext(), "Something wrong with google.", Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(e -> {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Somethings wrong with google.", Toast.LENGTH_SHORT).show();
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView textView = findViewById(R.id.tv_version);
        try {
            // If the package lookup fails, the version label keeps the text set in the layout.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            textView.setText("Version: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // An empty config URL, as on a first launch, is the only case that triggers the remote
        // fetch.
        if (userDefaults.getConfigURL().isEmpty()) {
            this.loadRemoteConfig();
        } else {
            if (userDefaults.isLoggedIn()) {
                openDemoActivity();
            } else {
                openLoginActivity();
            }
        }
    }

}
