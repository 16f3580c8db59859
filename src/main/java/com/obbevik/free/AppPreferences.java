package com.obbevik.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class AppPreferences {

    private SharedPreferences mPreferences;

    public AppPreferences(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getFbPath() {
        String fbPath = mPreferences.getString("fbPath", "https://www.facebook.com/SampleStreamsPage");
        return fbPath;
    }

    public void setFbPath(String fbPath) {
        mPreferences.edit().putString("fbPath", fbPath).apply();
    }

    public String getPremiumIptv() {
        String premiumIptv = mPreferences.getString("premiumIptv", "http://portal.example/register//form.php?id=2");
        return premiumIptv;
    }

    public void setPremiumIptv(String premiumIptv) {
        mPreferences.edit().putString("premiumIptv", premiumIptv).apply();
    }

    public String getPlayStoreLink() {
        return "https://play.google.com/store/apps/details?id=com.obbevik.free";
    }

    public void setAppDescription(String description) {
        mPreferences.edit().putString("appDescription", description).apply();
    }

    static String blankValueA = "";

    public String getShareMessage() {
        return "Hi. I am using \"ExYu Tv Free\" to watch Live TV Channels anywhere any time. You should try it too\n" + getPlayStoreLink();
    }

    public void setHost(String host) {
        mPreferences.edit().putString("host", host).apply();
    }

    static String blankValueB = "";

    public String getAboutHtml() {
        return String.format("<body style='background-color:#FFFFFF'><h3 style='text-align:center'>About App</h3><p style='text-align:justify'>%s</p></body>",
                mPreferences.getString("appDescription", "Xtream Codes Streaming Application"));
    }

    public void setSignupPath(String signupPath) {
        mPreferences.edit().putString("signupPath", signupPath).apply();
    }

    public String getHost() {
        return mPreferences.getString("host", "http://203.0.113.10:8080");
    }

    public String getSignupPath() {
        return mPreferences.getString("signupPath", "http://portal.example/register//form.php?id=1");
    }

}
