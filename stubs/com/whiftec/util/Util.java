// Stand-in for the camera SDK's com.whiftec.util.Util helpers (settings, hashes, paths, words).
package com.whiftec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.security.MessageDigest;
import java.util.UUID;

public class Util {
    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /** Stored string, or "" when the key is missing. */
    public static String getSharedString(Context ctx, String key) {
        return prefs(ctx).getString(key, "");
    }

    public static void setSharedString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static int getSharedInt(Context ctx, String key) {
        return getSharedInt(ctx, key, 0);
    }

    public static int getSharedInt(Context ctx, String key, int defValue) {
        return prefs(ctx).getInt(key, defValue);
    }

    public static void setSharedInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    public static long getSharedLong(Context ctx, String key) {
        return prefs(ctx).getLong(key, 0);
    }

    public static void setSharedLong(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).apply();
    }

    /** Lower-case hex SHA-1 of the DID followed by the password. */
    public static String genSHA1Code(String did, String pwd) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(((did == null ? "" : did) + (pwd == null ? "" : pwd)).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** An id for this install: a name-based UUID of a random value kept in the settings and the salt. */
    public static String getUniqueID(Context ctx, String salt) {
        String seed = getSharedString(ctx, "install_seed");
        if (seed.isEmpty()) {
            seed = UUID.randomUUID().toString();
            setSharedString(ctx, "install_seed", seed);
        }
        return UUID.nameUUIDFromBytes((seed + salt).getBytes()).toString().replace("-", "");
    }

    public static void trace(String msg) {
        Log.d("trace", msg);
    }

    /** Wall-clock milliseconds. */
    public static long getSystemTick() {
        return System.currentTimeMillis();
    }

    /** True when both DIDs are equal ignoring case; false if either is null. */
    public static boolean CompareDID(String did1, String did2) {
        return did1 != null && did2 != null && did1.equalsIgnoreCase(did2);
    }

    public static int dip2px(Resources res, float dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics()) + 0.5f);
    }

    public static boolean createDirIfNotExists(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Folder of a camera's pictures (with dirOnly) or its thumbnail file "thumb.jpg" inside it. */
    public static String getThumbnailPath(String folder, String idStr, boolean dirOnly) {
        String dir = getExternalStoragePath() + "/" + folder + "/" + idStr + "/";
        return dirOnly ? dir : dir + "thumb.jpg";
    }

    public static int GetLoWord(int value) {
        return value & 0xffff;
    }

    public static int GetHiWord(int value) {
        return (value >>> 16) & 0xffff;
    }

    /** Little-endian: byte 0 holds the lowest 8 bits. */
    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    /** Length of the file in bytes, 0 when it does not exist. */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
