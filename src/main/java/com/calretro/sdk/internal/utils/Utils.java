package com.calretro.sdk.internal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.calretro.sdk.internal.logging.LogManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.UUID;

/**
 * Provides general reusable methods.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Prevents instantiations.
	 */
	private Utils() {}

    /**
     * Gets the application version.
     *
     * @param ctx
     *            The Context
     * @return The application version
     */
    public static String getAppVersion(Context ctx) {
        String version = "(unknown)";
        try {
            // The fallback is kept only when the package lookup throws. Otherwise versionName is
            // returned as read.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            // Keep the default value
        }
        return version;
    }

    /**
     * Computes the current day of current year.
     *
     * @return The current day of the year as a number in [1..366]
     */
    public static int getDayOfYear() {
        final Calendar calendar = Calendar.getInstance();
        // This uses the default time zone, so the day changes at local midnight.
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Gets the device name.
     *
     * @return The device name
     */
    public static String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * Gets the phone firmware version.
     *
     * @return The firmware version
     */
    public static String getFirmwareVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gets the lib version.
     *
     * @param ctx
     *            The Context
     * @return The lib version
     */
    public static String getLibVersion(Context ctx) {
        // This is a fixed string that does not depend on the Context or the installed package.
        return "5.0.0";
    }

    public static Bundle getMetaData(Context ctx) throws NameNotFoundException {
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        // getApplicationInfo throws NameNotFoundException for an unknown package. metaData is null
        // when the manifest declares no meta-data.
        return ai.metaData;
    }

    /**
     * Gets the phone model name.
     *
     * @return The model name
     */
    public static String getModelName() {
        return Build.MODEL;
    }

    /**
     * Computes the current month of current year.
     *
     * @return The current month of the year as a number in [0..11]
     */
    public static int getMonthOfYear() {
        final Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based: January is 0 and December is 11.
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Gets the network operator.
     *
     * @param ctx
     *            The Context
     * @return The network operator ID
     */
    public static String getNetworkOperator(Context ctx) {
        String ret;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // An active network that is not connected is reported as not available, the same as having
        // no network.
        if ((networkInfo != null) && (networkInfo.isConnected())) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // On Wi-Fi this returns the connection type name rather than an operator. Every
                // mobile connection is reported as "3G".
                ret = networkInfo.getTypeName();
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                ret = "3G";
            } else {
                ret = Const.OPERATOR_OTHER;
            }
        } else {
            ret = Const.OPERATOR_NOT_AVAILABLE;
        }
        return ret;
    }

    /**
     * Gets the operating system name.
     *
     * @return The operating system name
     */
    public static String getOperatingSystemName() {
        return "Android";
    }

    /**
     * Generates a random GUID.
     *
     * @return The GUID
     */
    public static String getRandomGuid() {
        // Only the GUID gets the "SS_" prefix. Session IDs are bare UUID strings.
        return "SS_" + UUID.randomUUID().toString();
    }

    /**
     * Generates a random session ID.
     *
     * @return The session ID
     */
    public static String getRandomSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Generates a random string.
     *
     * @return The generated string
     */
    public static String getRandomString() {
        // Math.abs leaves Integer.MIN_VALUE negative, so that one hash value yields a leading
        // minus sign.
        return Integer.toString(Math.abs(UUID.randomUUID().hashCode()));
    }

    /**
     * Gets the current timestamp.
     *
     * @return The timestamp
     */
    public static long getTimestamp() {
        // Milliseconds since the epoch, taken from the wall clock.
        return System.currentTimeMillis();
    }

    /**
     * Computes the current week of current year.
     *
     * @return The current week of the year as a number in [1..53]
     */
    public static int getWeekOfYear() {
        final Calendar calendar = Calendar.getInstance();
        // The week number follows the default locale's rules for first day of week and minimal
        // days, so it can differ between devices.
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Computes the current year.
     *
     * @return The current year
     */
    public static int getYear() {
        final Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Identifies if a network connection is available.
     *
     * @param ctx
     *            The Context
     * @return True when a connection is available, False otherwise
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return ((activeNetworkInfo != null) && (activeNetworkInfo.isConnected()));
    }

    /**
     * Provides a trivial method to check whether the current device is a Tablet or not.<br>
     * This implementation is merely a composition of {@link #isTabletTestOne(Context)}, {@link #isTabletTestTwo(Context)} and
     * {@link #isTabletTestThree(Context)}.
     *
     * @return True when the current device is believed to be a Tablet, false otherwise
     */
    public static boolean isTablet(Context ctx) {
        // A test that throws is not counted; at most one completed test may disagree
        int countPositiveOutcomes = 0;
        int countTests = 3;
        try {
            if (isTabletTestOne(ctx)) {
                countPositiveOutcomes++;
            }
        } catch (Exception e) {
            --countTests;
        }
        try {
            if (isTabletTestTwo(ctx)) {
                countPositiveOutcomes++;
            }
        } catch (Exception e) {
            --countTests;
        }
        try {
            if (isTabletTestThree(ctx)) {
                countPositiveOutcomes++;
            }
        } catch (Exception e) {
            --countTests;
        }
        // The zero guard matters when only one test completes: 0 positives would otherwise pass as
        // 1 - 0 == 1. With three completed tests, 2 or 3 positives give true. With two, 1 is
        // enough. If every test throws, the result is false.
        return (countPositiveOutcomes != 0 && (countPositiveOutcomes == countTests || countTests - countPositiveOutcomes == 1));
    }

    /**
     * Uses internal API to detect the Tablet size.<br>
     * This method only works on SDK 11+.
     *
     * @param ctx
     *            The Context
     * @return True when the current device is believed to be a Tablet, false otherwise
     */
    private static boolean isTabletTestOne(Context ctx) {
        boolean isTablet = false;
        // Below Honeycomb this test returns false without inspecting the configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final Configuration configuration = ctx.getResources().getConfiguration();
            try {
                // The method is looked up by name at runtime. If the lookup or the call fails, the
                // error is logged and false is returned.
                final Method sizeAtLeast = configuration.getClass().getMethod("isLayoutSizeAtLeast", int.class);
                isTablet = (Boolean) sizeAtLeast.invoke(configuration, Configuration.SCREENLAYOUT_SIZE_XLARGE);
            } catch (Exception ignore) {
                LogManager.e(TAG, "Failed to get screen size", ignore);
            }
        }
        return isTablet;
    }

    /**
     * Uses Android guidelines to detect whether the device is a Tablet or not.
     *
     * @param ctx
     *            The Context
     * @return True when the current device is believed to be a Tablet, false otherwise
     */
    private static boolean isTabletTestThree(Context ctx) {
        // This relies on SCREENLAYOUT_SIZE_* increasing from SMALL to XLARGE, so both LARGE and
        // XLARGE count as a tablet. The undefined size value counts as not a tablet.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Uses a more trivial solution, based on the screen measurements and the device density, to work out whether the current device is a Tablet or not.
     *
     * @param ctx
     *            The Context
     * @return True when the current device is believed to be a Tablet, false otherwise
     */
    private static boolean isTabletTestTwo(Context ctx) {
        boolean isTablet = false;
        try {
            final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // Dividing pixels by dots per inch gives inches. For example, 1200x1920 px at 200 dpi
            // is 6 x 9.6 in, a diagonal of about 11.3 in, which counts as a tablet.
            final float screenWidth = dm.widthPixels / dm.xdpi;
            final float screenHeight = dm.heightPixels / dm.ydpi;
            final double screenSizeInInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
            isTablet = screenSizeInInches >= 6.0d; // 6 inches is an arbitrary threshold
        } catch (Throwable e) {
            LogManager.e(TAG, "Failed to compute screen size", e);
        }
        return isTablet;
    }

}
