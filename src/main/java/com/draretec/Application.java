/*
 * Custom Application that keeps itself in a static instance for global access. On start it points
 * a Firestore reference at the config/remote document. It also offers helpers used around login: a
 * permission check, a plain background-thread runner, and writers that put the credentials and
 * device id into a folder named by R.string.app. A last helper sends the stored push id to the
 * push URL saved in UserDefaults.
 */
package com.draretec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import app.utils.UserDefaults;

import com.draretec.pro.R;
import com.draretec.requestHandler.ApiUtils;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Application extends android.app.Application {

    /**
     * Set in onCreate, so getInstance returns null until the app has been created.
     */
    private static Application instance;
    public static boolean isOpenConnect;
    public DocumentReference ref;

    public static Application getInstance() {
        return instance;
    }

    /**
     * Returns true only when every listed permission is granted, and an empty array gives true.
     * Context.checkSelfPermission needs API 23 or later.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ref = FirebaseFirestore.getInstance().document("config/remote");
    }

    public void runInBackground(Runnable runnable) {
        // Each call starts a new thread with no pooling, so the runnable must not touch views
        // directly.
        new Thread(runnable).start();
    }

    private void writeFile(File root, String name, String text) {
        File folder = new File(root, getString(R.string.app));
        // The result of mkdirs is not checked. If the folder is missing, FileWriter throws, and
        // the IOException is only printed.
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, name))) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeCredentialsFile(String username, String password) {
        // Stored in the app's private files directory as username~~password, so anna and secret
        // give anna~~secret.
        writeFile(getFilesDir(), "cred.txt", username + "~~" + password);
    }

    public void writeUDIDToSDFile(String udid) {
        writeFile(Environment.getExternalStorageDirectory(), "udid.txt", udid);
    }

    public void updatePushID() {
        UserDefaults userDefaults = new UserDefaults(this);
        // Posts the username, udid and push id to the stored push URL on an IO thread. The answer
        // is dropped and errors are only printed. Unset values go out as the empty strings that
        // UserDefaults returns.
        ApiUtils.getAPIService()
                .updatePushID(userDefaults.getPushUrl(), userDefaults.getUserName(), userDefaults.getUdid(), userDefaults.getOneSignalID())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> { }, Throwable::printStackTrace);
    }
}
