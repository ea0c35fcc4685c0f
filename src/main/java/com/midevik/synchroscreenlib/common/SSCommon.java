/*
 * Keeps process-wide state shared by the library: the log tag and log switch that other classes
 * read before each Log call, customer and configuration ids, a UUID and a start-requested flag. It
 * also deletes files, either one path recursively or every file with a given suffix in the
 * library's storage folder. It checks that a network is active and that the device has a
 * microphone, and looks up channel names in ConfigurationData's sid list.
 */
package com.midevik.synchroscreenlib.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FilenameFilter;

public class SSCommon {

    private static SSCommon INSTANCE = null;

    //USED TAG FOR LOG
    public String SYNCHROSCREEN = null;

    private boolean mSartAsked;
    private boolean mUseLogs;
    private String mCustomerId = null;
    private String mConfigurationId = null;
    private String mUUID = null;

    public static SSCommon getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SSCommon();
        }
        return INSTANCE;
    }

    /**
     * Clears only the two ids; the tag, log switch, UUID and start flag keep their values.
     */
    public void initValues() {
        mCustomerId = null;
        mConfigurationId = null;
    }

    public boolean isUseLogs() {
        return mUseLogs;
    }

    public void setUseLogs(boolean value) {
        mUseLogs = value;
    }

    /**
     * Deletes children first because a directory can be deleted only once it is empty; a plain
     * file is deleted directly. The results of delete are not checked.
     */
    public void removeFileWithName(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                removeFileWithName(child);
            }

        fileOrDirectory.delete();
    }

    public void removeFilesWithExt(String ext) {

        FilenameFilter filter = new GenericExtFilter(ext);
        File dir;

        if (Build.VERSION.SDK_INT >= 19) {
            // From API 19 the app-specific folder under external storage is searched; on older
            // versions the storage root itself is searched.
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.midevik.synchroscreenlib");
        } else {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        // Only names directly inside the folder are matched; subfolders are not searched.
        String[] list = dir.list(filter);
        // list is null when the directory does not exist
        if (list != null && list.length != 0) {
            // one or more files with the given extension
            for (String file : list) {
                StringBuffer temp;
                // The full path is rebuilt with the same version test used for dir, so each name
                // is joined to the folder it was listed from.
                if (Build.VERSION.SDK_INT >= 19) {
                    temp = new StringBuffer(Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/Android/data/com.midevik.synchroscreenlib");
                } else {
                    temp = new StringBuffer(Environment.getExternalStorageDirectory()
                            .getAbsolutePath());
                }
                temp.append(File.separator);
                temp.append(file).toString();

                File fileDelete = new File(temp.toString());
                fileDelete.delete();
            }
        }
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String value) {
        mUUID = value;
    }

    public String getTag() {
        return SYNCHROSCREEN;
    }

    public void setTag(String tag) {
        SYNCHROSCREEN = tag;
    }

    /**
     * Requires the sid list in ConfigurationData to have been set; a number with no entry returns
     * null.
     */
    public String getChannelName(int number) {

        SparseArray<String> channelsHM = ConfigurationData.getInstance().getSidList();

        return channelsHM.get(number);
    }

    /**
     * Uses the same field as setUseLogs and isUseLogs, so either pair can be used.
     */
    public void setLogUse(boolean value) {
        mUseLogs = value;
    }

    public boolean getLogUse() {
        return mUseLogs;
    }

    public boolean checkConditions(Context context) {

        // Both checks run even when the first one fails, so each missing condition gets its own
        // log line; the result is true only when both hold.
        boolean isNetworkAvailable = isNetworkAvailable(context);
        if (!isNetworkAvailable && SSCommon.getInstance().getLogUse()) {
            Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Network unavailable");
        }

        //Check if microphone is available
        boolean isMicrophoneAvailable = isMicrophoneAvailable(context);
        if (!isMicrophoneAvailable && SSCommon.getInstance().getLogUse()) {
            Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Microphone unavailable");
        }

        return (isNetworkAvailable && isMicrophoneAvailable);
    }

    public boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    public boolean isMicrophoneAvailable(Context context) {
        PackageManager pmanager = context.getPackageManager();
        // Reports only whether the hardware feature exists, not whether the app may record audio.
        return pmanager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public String getConfigurationId() {
        return mConfigurationId;
    }

    public void setCustomerId(String mCustomerId) {
        this.mCustomerId = mCustomerId;
    }

    public void setConfigurationId(String mConfigurationId) {
        this.mConfigurationId = mConfigurationId;
    }

    public void setStartAsked(boolean sartAsked) {
        this.mSartAsked = sartAsked;
    }

    public boolean isStartAsked() {
        return mSartAsked;
    }

    /**
     * Accepts names ending with the given text, compared case-sensitively: with ext ".wav",
     * "a.wav" matches but "a.WAV" does not.
     */
    private class GenericExtFilter implements FilenameFilter {

        private String ext;

        public GenericExtFilter(String ext) {
            this.ext = ext;
        }

        public boolean accept(File dir, String name) {
            return (name.endsWith(ext));
        }
    }
}
