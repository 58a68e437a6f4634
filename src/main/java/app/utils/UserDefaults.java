/*
 * Keeps the app's account and configuration values in a private SharedPreferences file named
 * UserDefaults. Reads go straight to the preferences, but every setter only stages its value on
 * one shared editor. Nothing is stored, or visible to the getters, until save() commits it. A
 * missing key reads as an empty string, or as false for the logged-in flag. Each instance has its
 * own editor, so save() on one instance does not commit values staged on another.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {

    private final SharedPreferences preferences;
    /**
     * One editor lives as long as the object, so staged values pile up across setter calls until
     * save().
     */
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        preferences = context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    private String get(String key) {
        // An absent key gives an empty string rather than null, so callers test for emptiness.
        return preferences.getString(key, "");
    }

    private void set(String key, String value) {
        editor.putString(key, value);
    }

    public void save() {
        // commit writes the staged values on the calling thread before it returns.
        editor.commit();
    }

    public String getUserName() { return get("username"); }

    public void setUserName(String userName) { set("username", userName); }

    public String getPassword() { return get("password"); }

    public void setPassword(String password) { set("password", password); }

    public String getUdid() { return get("udid"); }

    public void setUdid(String udid) { set("udid", udid); }

    public String getConfigURL() { return get("config_url"); }

    public void setConfigURL(String configURL) { set("config_url", configURL); }

    public boolean isLoggedIn() { return preferences.getBoolean("logged_in", false); }

    /**
     * Stages a boolean rather than a string, and like the other setters it waits for save().
     */
    public void setLoggedIn(boolean loggedIn) { editor.putBoolean("logged_in", loggedIn); }

    public String getOneSignalID() { return get("onesignal_id"); }

    public String getPushUrl() { return get("push_url"); }

    public void setPushUrl(String pushUrl) { set("push_url", pushUrl); }

    public void setServerList(String serverList) { set("server_list", serverList); }

    public void setServer(String server) { set("server", server); }

    public void setDuServer(String duServer) { set("du_server", duServer); }

    public void setRemainingDays(String remainingDays) { set("remaining_days", remainingDays); }

    public void setValidity(String validity) { set("validity", validity); }

    public void setReseturl(String resetUrl) { set("reset_url", resetUrl); }

    public void setPrivacyUrl(String privacyUrl) { set("privacy_url", privacyUrl); }

    public void setAboutUrl(String aboutUrl) { set("about_url", aboutUrl); }

    public void setTermUrl(String termUrl) { set("term_url", termUrl); }

    public void setFaqUrl(String faqUrl) { set("faq_url", faqUrl); }

    public void setDisclaimerUrl(String disclaimerUrl) { set("disclaimer_url", disclaimerUrl); }
}
