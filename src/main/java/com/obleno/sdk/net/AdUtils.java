/*
 * Static helpers used by the SDK for clamping and rounding numbers, time and id strings, URL and
 * JSON handling, payload decoding, storage figures, device services and user-facing alerts. The
 * class keeps no mutable state; its only field is a fixed map from notification-channel importance
 * to the older builder priority, and only showNotification reads it. Most helpers that call system
 * services catch their own exceptions, log them under ERRORS and return a fallback such as false,
 * an empty string, "NA", -1 or null. showNotification does its work on the AsyncTask thread pool,
 * and showToast moves to the UI thread of the activity the SDK currently tracks.
 */
package com.obleno.sdk.net;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;
import android.widget.Toast;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.obleno.sdk.debug.LoggingBehavior.ERRORS;

public final class AdUtils {
    /**
     * Lets showNotification give a channel's importance a matching builder priority. Only these
     * four importances are keys, so any other importance looks up null.
     */
    private static Map<Integer, Integer> IMPORTANCE_TO_PRIORITY = new HashMap<Integer, Integer>() {
        {
            put(NotificationManager.IMPORTANCE_HIGH, Notification.PRIORITY_MAX);
            put(NotificationManager.IMPORTANCE_DEFAULT, Notification.PRIORITY_DEFAULT);
            put(NotificationManager.IMPORTANCE_LOW, Notification.PRIORITY_LOW);
            put(NotificationManager.IMPORTANCE_MIN, Notification.PRIORITY_MIN);
        }
    };

    /**
     * Bounds the value to the range 1 to 10000. For example, 0.5 gives 1.0 and 25000 gives 10000.
     */
    public static float clampFloat(float value) {
        return Math.max(1.0f, Math.min(10000.0f, value));
    }

    /**
     * Expects min <= max. If min is larger than max, the outer Math.max wins and the result is
     * min.
     */
    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Density is rounded to a whole number before the multiply. At density 1.5 the factor is 2, so
     * 10 dp gives 20 px. At density 0.75 the factor is 1.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * Math.round(density);
    }

    /**
     * Parses "HH:MM:SS", dropping any fractional seconds, into total seconds. Null gives 0 and a
     * malformed or out-of-range value gives -1. For example, "01:02:03.500" has its seconds cut to
     * "03", giving 3600 + 120 + 3 = 3723.
     */
    public static int parseTimeToSeconds(String dateString) {

        if (dateString != null) {

            // A value with fewer or more than two colons fails the length check below.
            String[] hmsArr = dateString.split("\\:");

            if (hmsArr.length != 3) {
                return -1;
            }

            int decimalIndex = hmsArr[2].indexOf(".");
            boolean hasDecimal = (decimalIndex != -1);
            // The fraction is cut before the width check, so "03.5" is counted as the two
            // characters "03".
            hmsArr[2] = hasDecimal ? hmsArr[2].substring(0, decimalIndex) : hmsArr[2];
            for(String s : hmsArr){
                // After trimming, each part must be exactly two characters, so "1:02:03" returns
                // -1.
                if(s.trim().length() != 2){
                    return -1;
                }
            }
            // Minutes and seconds above 59 are rejected, and so are hours above 24. An hour of 24
            // still passes, so the largest result is 24:59:59 = 89999 seconds.
            if(XmlUtils.parseInt(hmsArr[1]) > 59) {
                return -1;
            }else if(XmlUtils.parseInt(hmsArr[2]) > 59) {
                return -1;
            }else if(XmlUtils.parseInt(hmsArr[0]) > 24) {
                return -1;
            }
            return XmlUtils.parseInt(hmsArr[0]) * 3600 + XmlUtils.parseInt(hmsArr[1]) * 60 + XmlUtils.parseInt(hmsArr[2]);
        }
        return 0;
    }

    public static long clampLong(long val, long min, long max) {
        return Math.max(min, Math.min(max, val));
    }


    /**
     * The suffix is the absolute value of a random long taken modulo 111111, so it has at most six
     * digits. Two ids made in the same second differ only through this suffix.
     */
    public static String generateUniqueId() {
        // seconds since epoch, followed by a random suffix
        return System.currentTimeMillis()/1000 + "." + Math.abs((new Random()).nextLong()) % 111111L;
    }

    /**
     * Negative precision is treated as 0. The pattern is built as, for example, "%.2f", so 3.14159
     * with precision 2 gives "3.14". Locale.US keeps the decimal point a dot on every device
     * locale. A formatting failure gives "" rather than null.
     */
    public static String formatDouble(double number, int precision) {
        if (precision < 0) {
            precision = 0;
        }

        String formattedString = null;
        try {
            formattedString = String.format(Locale.US, "%." + precision + "f", number);
        } catch (Exception e) {
            formattedString = null;
        }


        return formattedString != null ? formattedString : "";
    }
    /**
     * Looks up the label of the context's own package. If the lookup fails, the error is logged
     * and "Unknown" is returned. The label is a CharSequence and is cast to String.
     */
    public static String getAppName(Context context, PackageManager packageManager) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.log(ERRORS, "InteractiveAds", "Package name not found: "+e.getMessage());
        }
        final String appName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");

        return appName;
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks, then decodes the bytes once with charSet,
     * so multi-byte characters are never split at chunk edges. Both streams are closed only after
     * a successful read. An IOException from read or an unsupported charSet propagates to the
     * caller.
     */
    public static String readStreamToString(InputStream inputStream, String charSet) throws IOException {
        String stringData = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int bytesRead = 0;
        byte[] data = new byte[1024];
        while ((bytesRead = inputStream.read(data)) != -1) {
            outputStream.write(data, 0, bytesRead);
        }
        stringData = outputStream.toString(charSet);
        outputStream.close();
        inputStream.close();

        return stringData;
    }

    public static String appendQueryParam(String url, String param) {
        try {
            if (url != null && url.length() > 0) {
                URL existingUrl = new URL(url);
                String query = existingUrl.getQuery();
                String separator = "&";
                if (query != null && query.length() > 0) {
                    if (url.substring(url.length() - 1).equalsIgnoreCase(separator)) {
                        separator = "";
                    }
                } else {
                    separator = (url.substring(url.length() - 1).equalsIgnoreCase("?") ? "" : "?");
                }
                url += (separator + param);
            }
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * A new list is built only when both inputs have elements. Otherwise one of the inputs itself
     * is returned by reference: l1 if it alone has elements, else l2, which may be empty or null.
     */
    public static ArrayList mergeLists(ArrayList l1, ArrayList l2) {
        if (isNonEmptyList(l1) && isNonEmptyList(l2)) {
            ArrayList merged = new ArrayList();
            merged.addAll(l1);
            merged.addAll(l2);
            return merged;
        } else if (isNonEmptyList(l1)) {
            return l1;
        }

        return l2;
    }

    /**
     * Each value is read with getString, which returns numbers and booleans as text and nested
     * objects or arrays as their JSON text.
     */
    public static Map<String, String> jsonToMap(JSONObject jsonObject) throws JSONException {
        Map<String, String> keyValueMap = new HashMap<String, String>();

        Iterator<?> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            String value = jsonObject.getString(key);
            keyValueMap.put(key, value);
        }

        return keyValueMap;
    }

    /**
     * Plays the default notification sound once. Any failure, including no ringtone being
     * returned, is caught and logged.
     */
    public static void playDefaultRingtone(Context context) {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            ringtone.play();
        } catch (Exception e) {
            Logger.log(ERRORS, "InteractiveAds", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Downloads the optional icon, builds the notification and posts it on the AsyncTask thread
     * pool, so the caller never blocks on the network. Everything in run() sits inside one catch
     * of Throwable: a failure at any step is logged and that notification is not posted.
     */
    public static void showNotification(final Context context, final String message,
                                        final String title, final String iconUrl, final int drawableId, final NotificationChannel channel) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            // These fields are set when the Runnable is created, on the caller's thread. icon and
            // titleText are filled in later, inside run().
            Bitmap icon = null;
            String titleText = null;
            PackageManager packageManager = context.getPackageManager();
            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            @Override
            public final void run() {
                try {
                    //Create bitmap for icon (from URL if exist)
                    if (iconUrl != null && !iconUrl.isEmpty()) {
                        // A failed download only leaves icon null, so the notification is still
                        // posted without a large icon.
                        try {
                            URL url = new URL(iconUrl);
                            try (InputStream iconStream = url.openConnection().getInputStream()) {
                                icon = BitmapFactory.decodeStream(iconStream);
                            }
                        }catch(Exception notificationError){
                            Logger.log(ERRORS, "InteractiveAds", "Error getting notification bitmap: "+notificationError.getMessage());
                        }
                    }
                    //Set the title to notification (if null, AppName will be used)
                    titleText = (title != null && !title.isEmpty()) ? title : getAppName(context, packageManager);

                    //******************
                    //Create Builder
                    //******************
                    Notification.Builder builder = new Notification.Builder(context);
                    //Set text
                    if (message != null && !message.isEmpty()) {
                        builder.setContentText(message);
                    }
                    //Set title
                    builder.setContentTitle(titleText);
                    //If we have an icon bitmap, use it as the large icon
                    if (icon != null) {
                        builder.setLargeIcon(icon);
                    }
                    //Set small icon from drawableId when provided
                    if (drawableId > 0) {
                        // A positive resource id is used as the small icon. An id of 0 or less
                        // falls back to the app's own icon.
                        builder.setSmallIcon(drawableId);
                    } else {//Fallback - use the application icon
                        // If reading the app icon fails, the error is logged and the builder gets
                        // no small icon.
                        try {
                            builder.setSmallIcon(packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).icon);
                        } catch (Exception notificationError){
                            Logger.log(ERRORS, "InteractiveAds", "Error setting notification icon: "+notificationError.getMessage());
                        }
                    }

                    //Set the channel+priority if provided and API > 25
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
                        // Channel and priority are set only on Android O and later, and only when
                        // a channel is given. The priority comes from the importance map, so
                        // IMPORTANCE_LOW gives PRIORITY_LOW.
                        builder.setChannelId(channel.getId());
                        builder.setPriority(IMPORTANCE_TO_PRIORITY.get(channel.getImportance()));
                    }
                    // The time in milliseconds, cut to an int, is both the notification id and the
                    // PendingIntent request code. Notifications posted in different milliseconds
                    // therefore get separate entries rather than replacing one another.
                    int notificationId = (int) System.currentTimeMillis();
                    //Hook the notification handler to open the app on the front
                    Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                    // CLEAR_TOP with SINGLE_TOP brings an existing launcher activity to the front
                    // instead of stacking a new copy of it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this
                    // intent's extras.
                    builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    //Dismiss on click
                    builder.setAutoCancel(true);
                    //******************
                    //Build and post the notification
                    //******************
                    Notification notification = Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification();
                    notificationManager.notify(notificationId, notification);
                } catch (Throwable e) {
                    Logger.log(ERRORS, "InteractiveAds", "Error showing notification with reason: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * Reads a public static boolean from the host app's generated BuildConfig by reflection. For
     * example, "DEBUG" reads <package>.BuildConfig.DEBUG. If the class or field is missing or the
     * field is not a boolean, the error is logged and false is returned.
     */
    public static boolean getBuildConfigBoolean(Context context, String fieldName) {
        boolean result = false;
        try {
            final String className = context.getPackageName() + ".BuildConfig";
            final Class<?> cls = Class.forName(className);
            final Field field = cls.getField(fieldName);
            result = (boolean) field.get(null);
        } catch (Exception e) {
            Logger.log(ERRORS, "InteractiveAds", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * True only for SIM_STATE_READY. Absent, locked and unknown SIM states all give false.
     */
    public static boolean isSimReady(TelephonyManager telephonyManager) {
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private static boolean isNonEmptyList(ArrayList list) {
        return list != null && list.size() > 0;
    }

    /**
     * Returns {width, height} in pixels for the default display in its current rotation, as
     * reported by Display.getSize.
     */
    public static int[] getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return new int[]{size.x, size.y};
    }

    /**
     * Rounds half up at the given scale, with negative precision treated as 0. new
     * BigDecimal(double) keeps the exact binary value. So 1.25 at precision 1 becomes 1.3, while
     * 2.675, stored as 2.67499999…, becomes 2.67 at precision 2.
     */
    public static double roundDouble(double value, int precision) {
        int scale = precision < 0 ? 0 : precision;
        BigDecimal rounded = new BigDecimal(value);
        rounded = rounded.setScale(scale, RoundingMode.HALF_UP);
        return rounded.doubleValue();
    }

    /**
     * Divides by the rounded density using integer division. At density 3.0, 100 px gives 33 dp.
     */
    public static int pxToDp(int px, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return px / Math.round(density);
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Any failure, such as a missing vibrator service or a permission error, is caught and logged.
     */
    public static void vibrate(Context context) {
        try {
            // Get instance of Vibrator from current Context
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // Vibrate for 500 milliseconds
            vibrator.vibrate(500);
        } catch (Exception e) {
            Logger.log(ERRORS, "InteractiveAds", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Rejects null, empty and whitespace-only strings. For example, " \t\n" gives false and "a b"
     * gives true.
     */
    public static boolean isValidString(String str) {
        return str != null && !str.equals("") && !str.replaceAll("\\s", "").isEmpty();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Free bytes on the first secondary external files directory. Returns -1 when no secondary
     * directory is found. From API 18 the long getters are used. Older int counts are widened to
     * long before the multiply, so the product does not overflow an int.
     */
    public static long getExternalAvailableBytes(Context ctx) {
        String[] directories = getSecondaryExternalDirs(ctx);
        if(directories == null) return -1;
        final StatFs stat = new StatFs(directories[0]);
        final long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT < 18) {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        } else {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        return availableBlocks * blockSize;
    }

    /**
     * Removes each cookie that the default CookieHandler holds for the url's URI. It does nothing
     * unless a default handler is installed and url is non-empty. A handler that is not a
     * CookieManager, or a malformed URI, throws, and that is caught and logged.
     */
    public static void clearCookies(final String url) {
        if(CookieHandler.getDefault() != null && url != null && !url.isEmpty()) {
            try {
                URI uri = URI.create(url);
                CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
                CookieStore cookieStore = cookieManager.getCookieStore();
                List<HttpCookie> cookies = cookieStore.get(uri);
                for(HttpCookie cookie : cookies)
                    cookieStore.remove(uri, cookie);
            } catch (Exception e) {
                Logger.log(ERRORS, "InteractiveAds", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Free bytes on the data partition, where internal app storage lives. It uses the same API-18
     * split and widening as the external variant.
     */
    public static long getInternalAvailableBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        final long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT < 18) {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        } else {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        return availableBlocks * blockSize;
    }

    /**
     * Total capacity of the first secondary external files directory. It returns -1 under the same
     * rules as getExternalAvailableBytes.
     */
    public static long getExternalTotalBytes(Context ctx) {
        String[] directories = getSecondaryExternalDirs(ctx);
        if(directories == null) return -1;
        final StatFs stat = new StatFs(directories[0]);
        final long blockSize, totalBlocks;
        if (Build.VERSION.SDK_INT < 18) {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        } else {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        }
        return totalBlocks * blockSize;
    }

    /**
     * Replaces [TIMESTAMP] or {TIMESTAMP}, in any letter case, with the current epoch
     * milliseconds. It replaces [RANDOM] or {RANDOM} with one random number from 0 to 99999, and
     * every occurrence gets that same number. url must not be null.
     */
    public static String replaceMacros(String url) {
        String urlNew = url.replaceAll("(?i:\\[TIMESTAMP\\]|\\{TIMESTAMP\\})",
                "" + (new Date()).getTime());
        urlNew = urlNew.replaceAll("(?i:\\[RANDOM\\]|\\{RANDOM\\})",
                "" + (new Random()).nextInt(100000));
        return urlNew;
    }

    /**
     * Returns one of the Configuration.UI_MODE_TYPE_* values, such as television or car.
     */
    public static int getUiModeType(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType();
    }

    /**
     * Total bytes of the data partition, computed the same way as getInternalAvailableBytes.
     */
    public static long getInternalTotalBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        final long blockSize, totalBlocks;
        if (Build.VERSION.SDK_INT < 18) {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        } else {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        }
        return totalBlocks * blockSize;
    }

    /**
     * A payload starting "gzip_" loses that prefix, is Base64-decoded twice and is then gunzipped.
     * Any other payload is Base64-decoded once. Both paths turn bytes into text with the platform
     * default charset. Null or undecodable input is logged and yields "".
     */
    public static String decodeBase64Payload(String payload) {
        String decodedPayload = "";
        try {
            if(payload.startsWith("gzip_")) {
                payload = payload.substring(5);
                byte[] decodedBytes = Base64.decode(Base64.decode(payload, Base64.DEFAULT), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
                // The 32-byte buffers only set the read chunk size; they do not change the output.
                GZIPInputStream gzip = new GZIPInputStream(bais, 32);
                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                int BUFFER_SIZE = 32;
                byte[] tmp = new byte[BUFFER_SIZE];
                int read;
                while ((read = gzip.read(tmp)) != -1) {
                    // The chunks are joined as bytes and turned into a String once, using the
                    // platform default charset, so no character is split.
                    builder.write(tmp, 0, read);
                }
                gzip.close();
                bais.close();
                decodedPayload = builder.toString();
            } else {
                byte[] data = Base64.decode(payload, Base64.DEFAULT);
                decodedPayload = new String(data);
            }
        } catch (Exception e) {
            Logger.log(ERRORS, "InteractiveAds", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return decodedPayload;
    }

    /**
     * Returns "versionName:versionCode", for example "1.4.2:42". Returns "NA" when package info
     * cannot be read.
     */
    public static String getAppVersionString(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName + ":" + pInfo.versionCode;
        } catch (Exception e) {
            Logger.log(ERRORS, "OblenoSDK", "Could not decorate url with appVers with reason:" + e.getMessage());
            return "NA";
        }
    }

    /**
     * Trims outer whitespace, then removes every CR and LF, so "a\r\nb " becomes "ab". Null is
     * returned as null.
     */
    public static String stripNewlines(String str) {
        if (str == null){
            return  null;
        }
        return str.trim().replaceAll("(\\r|\\n)", "");
    }

    /**
     * True when java.net.URL accepts the string, which needs a protocol it knows, such as http,
     * https or file. Null and "example.com" give false.
     */
    public static boolean isValidUrl(String str) {
        boolean valid = false;
        try {
            new URL(str);
            valid = true;
        } catch (Exception me) { }
        return valid;
    }

    /**
     * Each element is stored via toString, so numbers and nested arrays become text. Invalid or
     * null input is logged and returns null, not an empty list.
     */
    public static ArrayList<String> parseJsonArrayToList(String jsonArrayString) {
        try {
            JSONArray arr = new JSONArray(jsonArrayString);
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.get(i).toString());
            }
            return list;
        }  catch(Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds",
                    "populateArrayListFromJsonArray failed with exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the paths of external files directories that do not contain "/storage/emulated/0/".
     * The result has one slot fewer than the directory list. If no path is filtered out, or an
     * entry is null, the resulting exception is caught and null is returned.
     */
    private static String[] getSecondaryExternalDirs(Context ctx) {
        try {
            File[] dirs = Build.VERSION.SDK_INT >= 19 ? ctx.getExternalFilesDirs(null) : new File[]{ctx.getExternalFilesDir(null)};
            // From API 19 there is one directory per storage volume. Below that only the primary
            // exists, so a length of one or less returns null in both cases.
            if (dirs.length <= 1) return null;
            String[] secondaryDirs = new String[dirs.length - 1];
            int index = 0;
            for (File file : dirs) {
                if (!file.getAbsolutePath().contains("/storage/emulated/0/")) {
                    secondaryDirs[index++] = file.getAbsolutePath();
                }
            }
            return secondaryDirs;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Shows a short toast on the activity the SDK's activity tracker reports as current, moved
     * onto its UI thread so any caller thread works. If there is no current activity, or the
     * lookup throws, nothing is shown.
     */
    public static void showToast(final String message) {
        try{
            final Activity currentActivity = OblenoSDK.getInteractiveAdsManager().activityTracker.currentActivity;
            if(currentActivity == null)
                return;
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }catch (Exception e){
                 //ignore
        }
    }
}
