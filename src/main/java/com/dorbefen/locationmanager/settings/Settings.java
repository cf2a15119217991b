/*
 * Keeps the location manager's configuration in static fields, copies it to a private
 * SharedPreferences file, and runs a package signature check. Each Setting in settingList carries
 * a key, a type code, a default, an optional minimum and an optional converter method name.
 * applyConfig takes matching keys from a JSON object through parseSetting, invokeSetter,
 * setFieldValue and writeSetting. ensureSettings must run first, because it assigns prefs, which
 * every persisting setter and every stored read uses. A failed signature check logs a boxed
 * message and posts a SettingsFailureEvent on the default EventBus.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state here is static, so every caller in the process shares one copy of each value and flag.
 */
public class Settings {

    public static final long SECOND_MS          = 1000;

    public static final int BATCH_SIZE          = 25;

    /**
     * Both timeouts hold the same 10000 ms, ten times TICK_MS.
     */
    public static final long DEFAULT_TIMEOUT_MS = 10000;
    public static final long TIMEOUT_MS         = 10000;
    public static final long TICK_MS            = 1000;
    public static final long ZERO_TIME          = 0;
    public static final long MIN_SYNC_SECONDS   = 5;
    public static final int SAMPLE_PERCENT      = 75;
    public static final float MAX_PERCENT       = 100f;

    public static final int MAX_HISTORY_DAYS    = 5;

    public static final int RETRY_LIMIT         = 3;

    /**
     * Mode constants, distinct only by value.
     */
    public static final int MODE_NONE           = 0;
    public static final int MODE_ONE            = 1;

    public static final boolean ALLOW_BACKUP        = false;
    public static final boolean ENABLED             = true;
    public static final boolean DISABLED            = false;
    public static final boolean SEND_EVENTS         = false;
    public static final boolean AUTO_START          = true;
    public static final boolean STRICT_MODE         = false;
    public static final boolean SHOW_LOG            = false;
    public static final boolean SKIP_VALIDATION     = false;
    public static final boolean DEBUG_DUMP          = false;
    public static final boolean ENABLE_BETA         = false;

    public static final boolean USE_CACHE       = true;

    public static final int CODE_OK             = 0;
    public static final int NO_VALUE            = -1;
    public static final int NOT_SET             = -1;

    /**
     * Tag strings resolved once at class load through Application.decode.
     */
    public static final String tagPrefix = Application.decode("");
    public static final String tagSuffix = Application.decode("");
    public static final String tagAlt = Application.decode("");
    public static final String tagName = Application.decode("");
    public static final String tagGeneral = Application.decode("");

    public static final int ID_NONE        = -1;

    public static final String emptyValue = "";
    public static final String blankValue = "";
    /**
     * setFieldValue writes the mutable static fields below by looking each one up by a Setting's
     * key. A field's name must therefore equal its key exactly; after a rename, applyConfig and
     * persistDefaults log an error and leave that field untouched.
     */
    public static Long lastSyncTime;

    public static String secondaryEndpoint;

    public static final String emptyText = "";
    public static final String blankText = "";
    public static Long lastUpdate;
    public static String accountToken;
    public static String tokenValue;
    public static String vendorTag;

    /**
     * Name of the private preferences file that ensureSettings opens.
     */
    public static final String settingsKey = Application.decode("");
    private static final String prefsKey = Application.decode("");
    public static Long timeLimit;
    public static String hostname;
    public static Float threshold;

    public static final String configKey = Application.decode("");
    public static Long heartbeatInterval;
    public static final String emptyString = "";
    public static final String blankString = "";

    public static Integer priority;
    public static String fallbackId;
    public static String overrideId;

    /**
     * Boxed defaults such as this are not changed by any code shown here.
     */
    public static final Float defaultScale = 100.0f;
    public static Float floatRange;
    public static Float multiplier;
    public static String licenseKey;

    public static Long cacheLimit;
    public static Integer pollSize;
    public static Integer maxSpeed;
    public static Integer sampleCount;
    public static Integer maxRetries;
    public static Boolean hasOverride;
    public static Boolean useGps;

    public static final String defaultsKey = Application.decode("");
    public static Integer limitHint;
    public static String primaryEndpoint;
    public static Integer countLimit;
    public static String sessionId;

    public static Boolean sdkSupported;
    public static Integer distanceLimit;
    public static String userAgent;
    public static String lastRequestUrl;
    public static String apiKey;
    public static String provider;

    public static Integer batchSize;
    public static Boolean verboseLogging;

    public static Boolean stationary;
    public static Boolean enabledFlag;
    public static Integer retryCount;
    public static Long durationLimit;
    public static Boolean networkEnabled;
    public static ArrayList<Integer> allowedCodes;

    public static JSONArray cachedArray;
    public static Float baseRate;
    public static Integer intervalMs;

    /**
     * Boxed defaults available to Setting definitions; defaultDelay is 60000 ms, that is 60
     * seconds.
     */
    public static final Integer defaultPeriod = 60;

    public static final Boolean defaultFlag = false;
    public static final Integer zeroValue = 0;
    public static final Integer defaultDelay = 60000;
    /**
     * Follows BATCH_SIZE, so it is 25 unless that constant changes.
     */
    public static final Integer defaultBatch = BATCH_SIZE;
    public static final Integer defaultPriority = zeroValue;
    public static final Float scaleFactor = 10.0f;
    public static final String  nullKey = null;
    public static final Float unitScale = 1.0f;

    public static JSONObject settingsJson;
    public static JSONObject configJson;
    public static JSONObject defaultsJson;
    /**
     * Initial values that apply until a Setting with the matching key overwrites them. applyConfig
     * hands logLevel (5) and maxHistory (3) to TSLog even when the config holds neither key.
     */
    public static Boolean debugMode = defaultFlag;
    public static Boolean modeOn;
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;
    public static Boolean headless;
    public static Boolean enabledFlag2;
    public static Integer pendingLevel;
    public static Integer pendingPriority;

    public static Boolean paused;
    public static Boolean foreground;
    public static Boolean persisted;
    public static Boolean moving;
    public static Boolean tracking;
    public static Boolean scheduled;
    public static Boolean notifying;
    public static Boolean restarting;
    public static Boolean syncing;
    public static Boolean batching;
    public static Boolean offline;
    public static String tagValue;

    /** Keys that were present in the last config applied through applyConfig. */
    public static ArrayList<String> changedKeys = new ArrayList<>();

    /**
     * Registry walked in list order by applyConfig, persistDefaults and buildSettingsJson. With an
     * empty list, those methods change no setting, but applyConfig still updates the logger and
     * sets loaded.
     */
    public static ArrayList<Setting> settingList = new ArrayList<>();

    /**
     * Assigned by ensureSettings. Persisting setters, persistDefaults, buildSettingsJson and
     * readStoredValue all dereference it, so ensureSettings must come first.
     */
    private static SharedPreferences prefs;

    /**
     * Combined with enabledFlag in isReady.
     */
    private static boolean failed = false;

    /** Set once the signature check has obtained its message digest. */
    private static boolean initialized = false;

    /**
     * While false, a non-debuggable ensureSettings call rewrites defaults.
     */
    private static boolean configured = false;

    /** When set, ensureSettings re-runs the signature check instead of persisting defaults. */
    private static boolean forceDefaults = false;

    /** Set once the license key has been found in the application's meta-data. */
    private static boolean hasMetaData = false;

    /**
     * Cached by loadSettings; when true, reportFailure swaps in its own header and sub text.
     */
    private static boolean isDebugBuild = false;

    /** Set once applyConfig has run. */
    private static boolean loaded = false;

    /**
     * Both public checks hand the work entirely to LicenseChecker.
     */
    public static void refreshState(Context context) {
        LicenseChecker.checkLicense(context);
    }

    public static boolean hasPermission(Context context) {
        return LicenseChecker.isLicensed(context);
    }

    private static void setBaseRate(float value) {
        baseRate = value;
    }

    private static JSONArray getCachedArray() {
        return cachedArray;
    }

    private static String getVendorTag() {
        return vendorTag;
    }

    private static Integer getSampleCount() {
        return sampleCount;
    }

    /**
     * Unboxes the Boolean field, so the field must be set before this runs or a
     * NullPointerException follows.
     */
    private static boolean isStationary() {
        return stationary;
    }

    private static JSONObject getSettingsJson() {
        return settingsJson;
    }

    /**
     * Unboxes Long to long; a null field throws NullPointerException.
     */
    private static long getCacheLimit() {
        return cacheLimit;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static boolean isModeOn() {
        return modeOn;
    }

    /**
     * Reopens the preferences file on every call, then takes at most one path. With forceDefaults
     * set, it reruns loadSettings and discards its boolean result. Otherwise, in a non-debuggable
     * build where any of initialized, configured or hasMetaData is still false, it overwrites
     * settings with defaults. A debuggable build with forceDefaults clear does neither.
     */
    private static void ensureSettings(Context context) {
        prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        if (forceDefaults) {
            loadSettings(context);
        } else if (!isDebuggable(context) && (!initialized || !configured || !hasMetaData)) {
            persistDefaults();
        }
    }

    private static String getFallbackId() {
        return fallbackId;
    }

    private static float getThreshold() {
        return threshold;
    }

    private static String getProvider() {
        return provider;
    }

    private static boolean isNetworkEnabled() {
        return networkEnabled;
    }

    /**
     * Returns the list itself, so changes by a caller are seen by every reader.
     */
    private static ArrayList<Integer> getAllowedCodes() {
        return allowedCodes;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static String getLastRequestUrl() {
        return lastRequestUrl;
    }

    private static long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static long getLastUpdate() {
        return lastUpdate;
    }

    private static Integer getDistanceLimit() {
        return distanceLimit;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static boolean getVerboseLogging() {
        return verboseLogging;
    }

    private static String getPrimaryEndpoint() {
        return primaryEndpoint;
    }

    private static Float getFloatRange() {
        return floatRange;
    }

    private static long getDurationLimit() {
        return durationLimit;
    }

    private static String getSecondaryEndpoint() {
        return secondaryEndpoint;
    }

    private static float getMultiplier() {
        return multiplier;
    }

    private static Integer getPendingPriority() {
        return pendingPriority;
    }

    private static Integer getCountLimit() {
        return countLimit;
    }

    private static int getRetryCount() {
        return retryCount;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static String getAccountToken() {
        // An empty token is reported as null; a null field throws on isEmpty.
        return accountToken.isEmpty() ? null : accountToken;
    }

    /**
     * Applies config from the JSON config object to settings.
     * Only keys present in the config object are updated.
     */
    private static void applyConfig(JSONObject config) {
        // Cleared first, so isChanged afterwards reflects only the keys of this call.
        changedKeys.clear();

        // One editor collects every write, and the single apply at the end commits them together.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingList.size(); i++) {
            Setting setting = settingList.get(i);
            // Settings marked skipConfig are never touched by a config object, even when it
            // carries their key.
            if (setting.skipConfig) {
                continue;
            }
            if (!config.has(setting.key)) {
                continue;
            }
            try {
                // The key is recorded before parsing, so it counts as changed even when
                // parseSetting falls back to the default or the minimum.
                changedKeys.add(setting.key);
                Object value = parseSetting(config, setting);
                // The field receives the converter's output, while preferences store the parsed
                // value from before conversion; a converter that rescales therefore leaves the
                // stored and in-memory values different.
                Object storedValue = invokeSetter(value, setting);
                setFieldValue(storedValue, setting);
                writeSetting(value, setting, editor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs on every call, so the logger picks up logLevel and maxHistory even when neither key
        // was in the config.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        editor.apply();
        // Set even when every key was skipped or absent, so isLoaded means only that applyConfig
        // has run.
        loaded = true;
    }

    private static void setLastRequestUrl(String url) {
        lastRequestUrl = url;
    }

    private static Integer getPendingLevelValue() {
        return pendingLevel;
    }

    /**
     * Updates the field and persists it at once with its own editor, independent of applyConfig's
     * batch.
     */
    private static void setProvider(String provider) {
        Settings.provider = provider;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), Settings.provider);
        editor.apply();
    }

    private static void setFailed(boolean failed) {
        Settings.failed = failed;
    }

    private static boolean isFailed() {
        return failed;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static Integer getPollSize() {
        return pollSize;
    }

    private static boolean loadSettings(Context context) {
        // Cached for reportFailure, which substitutes its texts in debuggable builds.
        isDebugBuild = isDebuggable(context);

        String packageName = context.getPackageName();
        // Also sets hasMetaData when the meta-data entry exists.
        String metaDataString = readMetaDataKey(context);
        String message;

        // No meta-data key means nothing to compare, so the check fails at once with replaced
        // message and package texts.
        if (metaDataString == null) {
            message = Application.decode("");
            packageName = Application.decode("");

            reportFailure(message, packageName);
            return false;
        }

        MessageDigest digest;
        try {
            // The digest algorithm is named by a decoded string. Any lookup failure is reported
            // and returns before initialized is set.
            digest = MessageDigest.getInstance(Application.decode(""));
        } catch (Exception e) {
            message = Application.decode("");
            reportFailure(message, packageName);
            return false;
        }

        // Marked as soon as a digest exists, even if the comparison below fails. That alone
        // satisfies the initialized part of ensureSettings' condition.
        markInitialized();

        try {
            // The package name and two decoded parts are joined and hashed with the charset given
            // by another decoded string.
            String sig = packageName + Application.decode("") + Application.decode("");
            byte[] hash = digest.digest(sig.getBytes(Application.decode("")));
            // The digest length times two is spliced between two decoded halves of the format
            // pattern, for example 64 for a 32-byte digest. BigInteger(1, hash) reads the bytes as
            // a non-negative number.
            String expected = String.format(Application.decode("") + (hash.length * 2) + Application.decode(""), new BigInteger(1, hash));
            // The comparison ignores case, so the meta-data value may use either letter case.
            if (expected.equalsIgnoreCase(metaDataString)) {
                return true;
            }
        } catch (Exception e) {
            // An encoding or formatting error is only logged and falls through to the failure
            // report below.
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }

        message = Application.decode("");
        reportFailure(message, packageName);
        return false;
    }

    private static int getIntervalMs() {
        return intervalMs;
    }

    /**
     * Maps a raw value onto one of the codes 100, 102, 104 or 105.
     */
    private static Integer toErrorCode(Integer rawCode) {
        // Unboxes the argument, so null throws. Examples: -2, -1 or 0 give 100; 10 gives 102; 100
        // gives 104; 1000 or 3000 give 105; any other value, such as 50, gives 102.
        int code = rawCode;
        if (code == -2 || code == -1 || code == 0) {
            return 100;
        }
        if (code == 10) {
            return 102;
        }
        if (code == 100) {
            return 104;
        }
        if (code == 1000 || code == 3000) {
            return 105;
        }
        return 102;
    }

    /**
     * Parses a delimited list of names into numeric codes; unknown names are logged and skipped.
     */
    private static ArrayList<Integer> parseAllowedCodes(String raw) {
        ArrayList<Integer> codes = new ArrayList<>();
        // Characters matching a decoded pattern are removed before splitting on another decoded
        // pattern.
        String stripped = raw.replaceAll(Application.decode(""), "");
        String[] parts = stripped.split(Application.decode(""));
        // Names are matched without regard to case, and order and duplicates are kept. Two parts
        // with the same name both add their code, and names map to 0, 1, 2, 8 or 7.
        for (String part : parts) {
            int code;
            if (part.equalsIgnoreCase(Application.decode(""))) {
                code = 0;
            } else if (part.equalsIgnoreCase(Application.decode(""))) {
                code = 1;
            } else if (part.equalsIgnoreCase(Application.decode(""))) {
                code = 2;
            } else if (part.equalsIgnoreCase(Application.decode(""))) {
                code = 8;
            } else if (part.equalsIgnoreCase(Application.decode(""))) {
                code = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + part));
                continue;
            }
            codes.add(code);
        }
        return codes;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static boolean isUseGps() {
        return useGps;
    }

    private static float getBaseRate() {
        return baseRate;
    }

    // Setting types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
    private static void writeSetting(Object value, Setting setting, SharedPreferences.Editor editor) {
        // Types 5 and 6 are stored as their JSON text. Types 1 to 4 unbox, so a null value throws
        // NullPointerException. Type 0 stores a null value as null, and an unknown type code
        // writes nothing.
        switch (setting.type) {
            case 0:
                editor.putString(setting.key, value != null ? value.toString() : null);
                break;
            case 1:
                editor.putInt(setting.key, ((Integer) value).intValue());
                break;
            case 2:
                editor.putFloat(setting.key, ((Float) value).floatValue());
                break;
            case 3:
                editor.putBoolean(setting.key, ((Boolean) value).booleanValue());
                break;
            case 4:
                editor.putLong(setting.key, ((Long) value).longValue());
                break;
            case 5:
            case 6:
                editor.putString(setting.key, value.toString());
                break;
        }
    }

    /**
     * Returns the argument as given; each branch assigns the value it has just tested.
     */
    private static Integer normalizeCode(Integer raw) {
        if (raw == -2) {
            raw = -2;
        } else if (raw == -1) {
            raw = -1;
        } else if (raw == 0) {
            raw = 0;
        } else if (raw == 1) {
            raw = 1;
        } else if (raw == 2) {
            raw = 2;
        }
        return raw;
    }

    private static Integer getMaxSpeed() {
        return maxSpeed;
    }

    private static String getLicenseKey() {
        // A key matching neither decoded value is logged and replaced by a decoded value in the
        // field, so later calls return the replacement; a null key throws.
        if (!licenseKey.equalsIgnoreCase(Application.decode("")) && !licenseKey.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + licenseKey));
            licenseKey = Application.decode("");
        }
        return licenseKey;
    }

    private static Integer getLimitHint() {
        return limitHint;
    }

    private static boolean isReady() {
        // Unboxes enabledFlag, so it must be set; a failed flag forces false either way.
        return enabledFlag && !failed;
    }

    private static boolean isBatchEnabled() {
        // False whenever batchSize is 0, whatever hasOverride holds.
        return hasOverride && batchSize != 0;
    }

    private static float scaleValue(float raw) {
        // A zero or negative input, or GPS use, returns the base rate unscaled.
        if (raw <= 0 || isUseGps()) {
            return baseRate;
        }
        // Round to nearest 5, divide by 5 to get index
        float step = (float) (Math.floor((raw / 5.0) + 0.5) * 5.0 / 5.0);
        if (step < 0) {
            step = 0;
        }
        // With baseRate 2, multiplier 0.5 and step 2, the result is 2 + 2 * 0.5 * 2 = 4.
        return baseRate + (baseRate * multiplier * step);
    }

    /**
     * Updates and persists at once; putFloat unboxes, so a null range throws.
     */
    private static void setFloatRange(Float range) {
        floatRange = range;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), floatRange);
        editor.apply();
    }

    private static String getUserAgent() {
        // A null agent falls back to a decoded default, so this never returns null.
        return userAgent != null ? userAgent : Application.decode("");
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static void setLastUpdate(long value) {
        lastUpdate = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), lastUpdate);
        editor.apply();
    }

    private static String getOverrideId() {
        // An empty override yields fallbackId; a null override throws on isEmpty.
        return overrideId.isEmpty() ? fallbackId : overrideId;
    }

    private static boolean verifySignature(Context context) {
        // Only a renamed entry to loadSettings; returns true when the digest matches the
        // meta-data.
        return loadSettings(context);
    }

    private static String getTokenValue() {
        return tokenValue;
    }

    private static boolean isEnabledFlag() {
        return enabledFlag2;
    }

    private static boolean isProviderDefault() {
        // The comparison ignores case; a null provider throws.
        return provider.equalsIgnoreCase(Application.decode(""));
    }

    private static String getHostname() {
        return hostname;
    }

    /**
     * In debuggable builds both texts are replaced before use, so the log line and the posted
     * event carry the replaced texts.
     */
    private static void reportFailure(String headerText, String subText) {
        if (isDebugBuild) {
            headerText = Application.decode("");
            subText = Application.decode("");
        }
        // Builds a boxed block from a TSLog header and one box row.
        String message = new StringBuffer()
                .append(TSLog.header(headerText))
                .append(TSLog.boxRow(subText))
                .toString();
        Log.i(Application.decode(""), message);
        // Posted on the default EventBus, so any registered subscriber receives the header and sub
        // text.
        EventBus.getDefault().post(new SettingsFailureEvent(headerText, subText));
    }

    private static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Passes the value through the setting's converter method, looked up by name.
     */
    private static Object invokeSetter(Object value, Setting setting) {
        // A null value is replaced by the setting's default before conversion.
        if (value == null) {
            value = setting.defaultValue;
        }
        String setterName = setting.setterName;
        // Settings without a converter name pass their value through unchanged.
        if (setterName == null) {
            return value;
        }
        try {
            Method setter;
            // The converter is found by name with the boxed parameter type of the setting's type
            // code. Types 3, 5 and 6 look up no method and yield the setting's default.
            switch (setting.type) {
                case 0:
                    setter = Settings.class.getDeclaredMethod(setterName, String.class);
                    break;
                case 1:
                    setter = Settings.class.getDeclaredMethod(setterName, Integer.class);
                    break;
                case 2:
                    setter = Settings.class.getDeclaredMethod(setterName, Float.class);
                    break;
                case 4:
                    setter = Settings.class.getDeclaredMethod(setterName, Long.class);
                    break;
                default:
                    setter = null;
                    break;
            }
            // Invoked with Settings.class as the receiver, which Java ignores for a static method.
            return setter != null ? setter.invoke(Settings.class, value) : setting.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Any reflection failure is logged and yields null, which the callers then store in the
        // field.
        return null;
    }

    /**
     * Reads a single value from the config object, falling back to the default on bad
     * numbers and raising it to the setting's minimum where one is given.
     */
    private static Object parseSetting(JSONObject config, Setting setting) throws JSONException {
        // config.get throws on a missing key, so callers first check has().
        Object value = config.get(setting.key);
        // JSONObject.NULL equals null, so an explicit JSON null in the config yields the default.
        if (value.equals(null)) {
            return setting.defaultValue;
        }
        try {
            // Types 0, 5 and 6 keep the raw object that get returned.
            switch (setting.type) {
                case 1:
                    value = config.getInt(setting.key);
                    break;
                case 2:
                    value = (float) config.getDouble(setting.key);
                    break;
                case 3:
                    value = config.getBoolean(setting.key);
                    break;
                case 4:
                    value = config.getLong(setting.key);
                    break;
            }
        } catch (JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + setting.key + Application.decode("") + value
                    + Application.decode("")
                    + setting.defaultValue + Application.decode("")));
            return setting.defaultValue;
        }
        // Without a minimum no bound is applied, and no maximum is ever checked.
        if (setting.minValue == null) {
            return value;
        }
        boolean belowMinimum;
        switch (setting.type) {
            case 1:
                belowMinimum = ((Integer) value).intValue() < ((Integer) setting.minValue).intValue();
                break;
            case 2:
                belowMinimum = ((Float) value).floatValue() < ((Float) setting.minValue).floatValue();
                break;
            case 4:
                belowMinimum = ((Long) value).longValue() < ((Long) setting.minValue).longValue();
                break;
            default:
                belowMinimum = false;
                break;
        }
        // Example: minValue 5 and parsed value 3 log a warning and return 5; the minimum is both
        // stored and passed to the converter.
        if (belowMinimum) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + setting.key + Application.decode("") + value + Application.decode("") + setting.minValue));
            value = setting.minValue;
        }
        return value;
    }

    private static void dumpSettingsToLog() {
        // Header, two-space-indented JSON, then a decoded trailer, sent to the logger at info
        // level as one string.
        StringBuffer out = new StringBuffer(4096);
        out.append(TSLog.header(Application.decode("")));
        try {
            JSONObject json = buildSettingsJson();
            out.append(json.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        out.append(Application.decode(""));
        TSLog.logger.info(out.toString());
    }

    private static void setPendingLevel(Integer level) {
        pendingLevel = level;
    }

    /**
     * An empty key is reported as null; a null field throws on isEmpty.
     */
    private static String getApiKey() {
        return apiKey.isEmpty() ? null : apiKey;
    }

    /**
     * Updates and persists at once with a separate editor.
     */
    private static void setVerboseLogging(boolean value) {
        verboseLogging = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    /**
     * Sets field value via reflection.
     */
    private static void setFieldValue(Object value, Setting setting) {
        try {
            // Looks up the field by the setting's key; for a static field, Field.set ignores its
            // first argument.
            Field field = Settings.class.getDeclaredField(setting.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
            e.printStackTrace();
        }
    }

    /**
     * Writes each setting's default unless a stored value exists and is meant to be kept.
     */
    private static void persistDefaults() {
        // All writes share one editor, committed once at the end.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingList.size(); i++) {
            Setting setting = settingList.get(i);
            // A stored value survives only when it exists and the setting asks to keep it; every
            // other setting is reset to its default.
            if (prefs.contains(setting.key) && setting.keepStored) {
                continue;
            }
            // As in applyConfig, the field gets the converted default while preferences get the
            // raw default.
            Object value = invokeSetter(setting.defaultValue, setting);
            setFieldValue(value, setting);
            writeSetting(setting.defaultValue, setting, editor);
        }
        editor.apply();
    }

    private static boolean isSdkSupported() {
        // On API 26 or newer it forces true. Below that, it returns the field's current value,
        // which must be set or unboxing throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sdkSupported = true;
        }
        return sdkSupported;
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            // The flag constant is read by reflection from ApplicationInfo under a decoded name
            // and ANDed with the app's flags.
            Field flagsField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (applicationInfo.flags & flagsField.getInt(flagsField)) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        // Any lookup failure, including an unknown package, is treated as not debuggable.
        return false;
    }

    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settingList.size(); i++) {
            Setting setting = settingList.get(i);
            // Only keys already present in preferences appear, so settings never written are left
            // out.
            if (!prefs.contains(setting.key)) {
                continue;
            }
            Object value = readStoredValue(setting);

            // Floats go through their text form, so 0.1f appears as 0.1 rather than the widened
            // 0.10000000149011612.
            if (setting.type == 2) {
                value = Double.valueOf(value.toString());
            }
            try {
                json.put(setting.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decode("") + setting.key + Application.decode("")), e);
            }
        }
        return json;
    }

    private static void setHeadless(boolean value) {
        headless = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    /**
     * Stores into enabledFlag2, the field isEnabledFlag returns, and persists it at once.
     */
    private static void setEnabledFlag(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        enabledFlag2 = value;
        editor.putBoolean(Application.decode(""), enabledFlag2);
        editor.apply();
    }

    /**
     * Reads a stored value for the setting, falling back to its default when the stored type differs.
     */
    private static Object readStoredValue(Setting setting) {
        // Each getter takes the setting's default, so a missing key returns the default.
        try {
            switch (setting.type) {
                case 0:
                    return prefs.getString(setting.key, setting.defaultValue != null ? setting.defaultValue.toString() : null);
                case 1:
                    return prefs.getInt(setting.key, (Integer) setting.defaultValue);
                case 2:
                    return prefs.getFloat(setting.key, (Float) setting.defaultValue);
                case 3:
                    return prefs.getBoolean(setting.key, (Boolean) setting.defaultValue);
                case 4:
                    return prefs.getLong(setting.key, (Long) setting.defaultValue);
                // Stored JSON text that fails to parse yields an empty object, or an empty array
                // for type 6, instead of throwing.
                case 5:
                    try {
                        return new JSONObject(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                default:
                    return null;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + setting.key
                    + Application.decode("")));
            return setting.defaultValue;
        }
    }

    /**
     * Reads a string entry from the app's manifest meta-data under a decoded name; a missing
     * package or missing entry yields null.
     */
    private static String readMetaDataKey(Context context) {
        String key;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            key = ai.metaData.getString(Application.decode(""));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (key == null) {
            return null;
        }
        // Set only when the entry exists, which is one of the three flags ensureSettings checks.
        hasMetaData = true;
        return key;
    }

    private static void markInitialized() {
        initialized = true;
    }

    /**
     * Reflects only the most recent applyConfig, since that method clears the list first.
     */
    private static Boolean isChanged(String key) {
        return changedKeys.contains(key);
    }

    private static void noOp() {}

    private static boolean isHeadless() {
        return headless;
    }

    private static JSONObject getDefaultsJson() {
        return defaultsJson;
    }

    private static String getTagValue() {
        return tagValue;
    }

    private static long getTimeLimit() {
        return timeLimit;
    }

    /**
     * These state getters unbox their Boolean fields, so each field must hold a value before its
     * getter runs, or a NullPointerException follows.
     */
    private static boolean isPaused() {
        return paused;
    }

    private static boolean isForeground() {
        return foreground;
    }

    private static boolean isPersisted() {
        return persisted;
    }

    private static boolean isMoving() {
        return moving;
    }

    private static boolean isTracking() {
        return tracking;
    }

    private static boolean isScheduled() {
        return scheduled;
    }

    private static boolean isNotifying() {
        return notifying;
    }

    private static boolean isRestarting() {
        return restarting;
    }

    private static boolean isSyncing() {
        return syncing;
    }

    private static boolean isBatching() {
        return batching;
    }

    private static boolean isOffline() {
        return offline;
    }
}
