/*
 * Decides whether the host app holds a valid key by hashing its package name with a salt and
 * comparing the result to a value stored in the app's manifest meta-data. The salt is chosen by
 * probing for the presence of certain classes by name, and the digest is produced by a class and
 * methods reached through reflection. isLicensed runs verifyPackage at most once per success and
 * caches the outcome in static flags. Failures are written to the log and posted to the main
 * thread as an ErrorReporter. A debuggable app is always reported as licensed, whatever the hash
 * check returns.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    private static final String metaDataKeyPrimary = Application.decode("");
    private static final String metaDataKeyAlternate = Application.decode("");
    private static final String hashPrefix = Application.decode("");
    private static final String hashSuffix = Application.decode("");
    private static final String hashAlgorithmName = Application.decode("");
    private static final String hashFormatPrefix = Application.decode("");
    private static final String hashFormatSuffix = Application.decode("");
    private static final String reflectClassName = Application.decode("");
    private static final String reflectGetterName = Application.decode("");
    private static final String reflectHashMethodName = Application.decode("");
    private static final String reflectInstanceName = Application.decode("");
    private static final String debugFlagFieldName = Application.decode("");
    private static final String logTagPrimary = Application.decode("");
    private static final String logTagSecondary = Application.decode("");
    private static final String packageSeparator = Application.decode("");
    private static final String metaDataValueText = Application.decode("");
    private static final String errorPrefix = Application.decode("");
    private static final String errorSuffix = Application.decode("");

    private static final String emulatorMarker = Application.decode("");

    /**
     * Last package segments that may be stripped so that a key issued for the shorter package
     * still matches.
     */
    private static final List<String> knownPackageSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );

    /**
     * Created lazily by getHandler; bound to the main looper, so posted reports run on the main
     * thread.
     */
    private static Handler mainHandler;
    /**
     * Set by markChecked before the comparison and cleared again on failure in non-debuggable
     * builds, so a failed check reruns on the next isLicensed call.
     */
    private static boolean checkCompleted = false;
    /**
     * Set once a key is read and never reset.
     */
    private static boolean metaDataFound = false;
    private static boolean cachedResult = false;

    /**
     * Returns the salt chosen by which of the probed classes are present.
     */
    public static String getHashSalt() {
        // The probes run in the same order as in verifyPackage, and the first one present wins, so
        // the salt matches the one verifyPackage uses when the same classes are loaded.
        return Application.decode(hasToolClasses() ? ""
                : hasHookingFramework() ? ""
                : hasDebugTools() ? ""
                : hasTestTools() ? ""
                : "");
    }

    /**
     * Read meta-data value.
     */
    private static String readMetaDataKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // An app with no meta-data at all yields null, which verifyPackage reports as a
            // missing key.
            if (info.metaData == null) {
                return null;
            }
            String value = null;
            // The first containsKey test that passes selects which getString is used;
            // Bundle.getString returns null when the stored value is not a String, which is
            // handled below.
            if (info.metaData.containsKey(Application.decode(""))) {
                value = info.metaData.getString(Application.decode(""));
            } else if (info.metaData.containsKey(Application.decode(""))) {
                value = info.metaData.getString(Application.decode(""));
            }
            if (value == null) return null;
            metaDataFound = true;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            reportError(context, Application.decode(""), e.getMessage());
        }
        return null;
    }

    /**
     * Joins the items with the separator.
     */
    private static String join(List<String> collection, String separator) {
        // An empty list yields an empty string; the separator goes only between items.
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (String segment : collection) {
            if (first) {
                first = false;
            } else {
                joined.append(separator);
            }
            joined.append(segment);
        }
        return joined.toString();
    }

    /**
     * Logs a boxed error and posts it to the main thread.
     */
    private static void reportError(Context context, String title, String reason) {
        StringBuffer out = new StringBuffer();
        String pkg = context.getPackageName();

        // The header joins the title and the package name; a debuggable app gets one extra row.
        out.append(TSLog.header(title + Application.decode("") + pkg));
        out.append(TSLog.boxRow(reason));
        if (isDebuggable(context)) {
            out.append(TSLog.boxRow(Application.decode("")));
        }
        out.append(Application.decode(""));

        Log.e(Application.decode(""), out.toString());
        // Posting through the main handler lets this be called from any thread.
        getHandler().post(new ErrorReporter(context, title, reason));
    }

    /**
     * Check if class exists.
     */
    private static boolean classExists(String className) {
        try {
            // Class.forName also initializes the class when it is found.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Compare computed hash to expected value.
     */
    private static boolean verifyHash(String pkg, String hashSalt, String expectedHash) {
        // The key string is the salt, then a decoded piece, then the package name, then two more
        // decoded pieces.
        String rawKey = hashSalt + Application.decode("") + pkg + Application.decode("") + Application.decode("");
        byte[] digestBytes = computeHash(rawKey);
        // A null digest means reflection failed, and computeHash has already logged it, so the
        // check fails.
        if (digestBytes != null) {
            // The width placed into the format is twice the byte count, so a 32-byte digest gives
            // 64. BigInteger(1, …) reads the bytes as a non-negative magnitude, so a leading high
            // bit does not produce a sign.
            String computedHash = String.format(
                    Application.decode("") + (2 * digestBytes.length) + Application.decode(""),
                    new BigInteger(1, digestBytes));
            // The comparison ignores case, so the stored key may use either case.
            return computedHash.equalsIgnoreCase(expectedHash);
        }
        return false;
    }

    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Reads a flag constant of ApplicationInfo by reflection and tests the app's flags against it.
     */
    private static boolean isDebuggable(Context context) {
        String pkg = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
            int debugFlag;
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                // The receiver argument is ignored for a static field, so passing the Field object
                // itself works.
                field.getInt(field);
                int flags = appInfo.flags;
                debugFlag = field.getInt(field);
                return (flags & debugFlag) != 0;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Reflection failure is logged and treated as not debuggable.
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Computes a digest of the source bytes through a class looked up by reflection.
     */
    private static byte[] computeHash(String source) {
        try {
            Class<?> clazz = Class.forName(Application.decode(""));
            // One method takes a String and acts as a factory; the other takes a byte array and
            // returns the digest.
            Method getInstance = clazz.getMethod(Application.decode(""), String.class);
            Method getDigester = clazz.getMethod(Application.decode(""), byte[].class);
            // The receiver is ignored for a static method, so passing the Class object works.
            Object algorithm = getInstance.invoke(clazz, Application.decode(""));
            // The decoded name passed to getBytes selects the charset; an unknown charset falls
            // into the generic Exception branch.
            return (byte[]) getDigester.invoke(algorithm, source.getBytes(Application.decode("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        // Every failure path logs and returns null, and verifyHash treats null as a mismatch.
        return null;
    }

    /**
     * Returns true if either probed class is present.
     */
    private static boolean hasHookingFramework() {
        return classExists(Application.decode("")) || classExists(Application.decode(""));
    }

    public static boolean isLicensed(Context context) {
        // After a success checkCompleted stays true, so later calls reuse cachedResult without
        // hashing again.
        if (!checkCompleted) {
            cachedResult = verifyPackage(context);
        }
        // Debuggable apps pass unconditionally. Otherwise all three flags must hold: the check
        // ran, the hash matched, and a key was actually read.
        return isDebuggable(context) || (checkCompleted && cachedResult && metaDataFound);
    }

    public static void checkLicense(Context context) {
        // The return value is discarded; the call only fills the static flags.
        isLicensed(context); // Trigger a check, cache result
    }

    /**
     * Returns true if either probed class is present.
     */
    private static boolean hasToolClasses() {
        return classExists(Application.decode("")) || classExists(Application.decode(""));
    }

    /**
     * Returns true if the probed class is present.
     */
    private static boolean hasTestTools() {
        return classExists(Application.decode(""));
    }

    /**
     * Construct hash salt and match digest.
     */
    private static boolean verifyPackage(Context context) {
        // The first probe that finds a class fixes the salt, so the order of this chain decides
        // the salt when several are present.
        String hashSalt = hasToolClasses() ? Application.decode("") :
                hasHookingFramework() ? Application.decode("") :
                        hasDebugTools() ? Application.decode("") :
                                hasTestTools() ? Application.decode("") :
                                        Application.decode("");

        String pkg = context.getPackageName();
        String expectedHash = readMetaDataKey(context);
        boolean isDebug = isDebuggable(context);
        // Marked before the outcome is known, so a debuggable build that fails stays marked and is
        // not rechecked.
        markChecked();

        if (expectedHash == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            // In non-debuggable builds the flag is cleared so the next isLicensed call tries
            // again.
            if (!isDebug) checkCompleted = false;
            return false;
        }

        try {
            if (verifyHash(pkg, hashSalt, expectedHash)) {
                return true;
            }
            // String.split takes a regular expression, so the separator is matched as a pattern.
            String[] segments = pkg.split(Application.decode(""));
            String last = segments[segments.length - 1];
            // Example: segments [x, y, z] with z in the list are rejoined as x and y and hashed
            // again with the same salt.
            if (knownPackageSuffixes.contains(last)) {
                String trimmed = join(Arrays.asList(Arrays.copyOf(segments, segments.length - 1)), Application.decode(""));
                if (verifyHash(trimmed, hashSalt, expectedHash)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception from the comparison falls through to the mismatch report below instead
            // of propagating.
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }
        // The mismatch report includes the stored key after a decoded prefix.
        String rawKey = Application.decode("") + expectedHash;
        reportError(context, Application.decode(""), rawKey);
        if (!isDebug) checkCompleted = false;
        return false;
    }

    /**
     * Returns true if either probed class is present.
     */
    private static boolean hasDebugTools() {
        return classExists(Application.decode("")) || classExists(Application.decode(""));
    }

    /**
     * Mark results as completed.
     */
    private static void markChecked() {
        checkCompleted = true;
    }
}
