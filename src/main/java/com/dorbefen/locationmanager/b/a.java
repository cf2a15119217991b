/*
 * Decides, once per process, whether plugin feature 1 is enabled, and starts plugin classes by
 * reflection. The shared instance from a() first looks up the plugin id stored in TSConfig. For id
 * 1 it reads a signature from the manifest meta-data and compares it with a hex digest of a key
 * plus the package name. If that fails, it retries with the last package name part dropped. If the
 * signature still does not match, an application flag read through reflection can enable the
 * feature instead. Both results are cached on the instance, so the checks run against the first
 * Context given.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a {
    private static final String e = Application.lIEyg("");
    private static a h = null;
    /**
     * Seven package name endings; when the last part of the package name is one of them, the
     * signature check is retried without it.
     */
    private static final List<String> i = Arrays.asList(new String[]{Application.lIEyg(""),
            Application.lIEyg(""),
            Application.lIEyg(""),
            Application.lIEyg(""),
            Application.lIEyg(""),
            Application.lIEyg(""),
            Application.lIEyg("")});
    private static final String f = Application.lIEyg("");
    public static final int c = 1;
    /**
     * Maps a plugin id to the class name handed to b(Context, String); only id 1 is registered, in
     * the static block.
     */
    private static final Map<Integer, String> d = new HashMap<>();
    /**
     * Cached result of a(Context); it starts false, and once true it is never re-evaluated.
     */
    private Boolean a = Boolean.valueOf(false);
    /**
     * Cached result of b(Context); null means not yet computed.
     */
    private Boolean b = null;
    private static final String g = Application.lIEyg("");

    static {
        d.put(1, Application.lIEyg(""));
    }

    /**
     * The null test here is unlocked; creation and the second test happen under the class lock in
     * b().
     */
    public static a a() {
        if (h == null) {
            return b();
        }
        return h;
    }

    private String a(Context context, String key) {
        try {
            // The flag value 128 is PackageManager.GET_META_DATA, needed for metaData to be filled
            // in; a missing package yields null rather than an exception.
            String val = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData.getString(key);
            return val == null ? null : val;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Joins the parts with glue between them, e.g. ["x","y","z"] with "-" gives "x-y-z"; an empty
     * list gives "".
     */
    private static String a(List<String> parts, String glue) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (first) {
                first = false;
            } else {
                out.append(glue);
            }
            out.append(part);
        }
        return out.toString();
    }

    private void a(String key, String msg) {
        TSLog.logger.error(TSLog.error(key + Application.lIEyg("") + msg));
    }

    // Compares the hex digest built from the key and the package name with the given signature
    private boolean a(String packageName, String key, String signature) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.lIEyg(""));
        } catch (Exception e) {
            a(Application.lIEyg("") + key, packageName);
            return false;
        }
        try {
            String joinedKey = key + Application.lIEyg("") + packageName + Application.lIEyg("") + Application.lIEyg("");
            byte[] digest = md.digest(joinedKey.getBytes(Application.lIEyg("")));
            // The formatted width is digest.length * 2, two hex characters per byte, so a 32-byte
            // digest is written as 64 characters; the match ignores case.
            if (String.format(Application.lIEyg("") + (digest.length * 2) + Application.lIEyg(""), new BigInteger(1, digest)).equalsIgnoreCase(signature)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.lIEyg("")));
        }
        return false;
    }

    private static synchronized a b() {
        a instanceRef;
        synchronized (a.class) {
            if (h == null) {
                h = new a();
                instanceRef = h;
            } else {
                instanceRef = h;
            }
        }
        return instanceRef;
    }

    private void b(Context context, String pluginClass) {
        try {
            Class clazz = Class.forName(pluginClass);
            // The first method is static, so the class passed as receiver is ignored; the object
            // it returns receives the second, no-argument call.
            Object pluginInstance = clazz.getMethod(Application.lIEyg(""), new Class[]{Context.class}).invoke(clazz, new Object[]{context});
            clazz.getMethod(Application.lIEyg("")).invoke(pluginInstance, new Object[0]);
        } catch (ClassNotFoundException e) {
            Log.e(Application.lIEyg(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.lIEyg(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.lIEyg(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.lIEyg(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.lIEyg(""), e.toString());
        }
    }

    // Tests the application's flags against a flag constant looked up on ApplicationInfo; the result is cached
    private boolean b(Context context) {
        boolean flagSet = true;
        if (this.b != null) {
            return this.b.booleanValue();
        }
        String packageName = context.getPackageName();
        try {
            try {
                Field f = ApplicationInfo.class.getDeclaredField(Application.lIEyg(""));
                // The field is static, so the argument to getInt is ignored; the result is true
                // only when that bit is set in the app's flags.
                if ((context.getPackageManager().getApplicationInfo(packageName, 0).flags & f.getInt(f)) == 0) {
                    flagSet = false;
                }
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                flagSet = false;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                flagSet = false;
            }
            this.b = Boolean.valueOf(flagSet);
            return this.b.booleanValue();
        } catch (PackageManager.NameNotFoundException e) {
            this.b = Boolean.valueOf(false);
            return false;
        }
    }

    private boolean c(Context context, String key) {
        String packageName = context.getPackageName();
        String signature = a(context, key);
        // No signature in the meta-data fails at once, without computing any digest.
        if (signature == null) {
            a(Application.lIEyg("") + key, Application.lIEyg("") + key + Application.lIEyg(""));
            return false;
        }
        try {
            if (a(packageName, key, signature)) {
                return true;
            }
            // Retry without the last package name component when it is one of the known suffixes
            String[] components = packageName.split(Application.lIEyg(""));
            String name = components[components.length - 1];
            if (i.contains(name)) {
                packageName = a(Arrays.asList(Arrays.copyOf(components, components.length - 1)), Application.lIEyg(""));
                if (a(packageName, key, signature)) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.lIEyg("")));
        }
        // The failure is logged with the last package name tried, which may be the shortened one.
        a(Application.lIEyg("") + key, packageName);
        return false;
    }

    /**
     * Storing the plugin for the event and then calling a(Context) re-runs the check only while
     * the cached result is still false.
     */
    public void a(Context context, int plugin) {
        if (plugin == 1) {
            TSConfig.getInstance(context).setPluginForEvent(1, Application.lIEyg(""));
            a(context);
        }
    }

    /**
     * Each value in the JSON must be an int plugin id; a value that is not an int is logged and
     * skipped, and the remaining keys are still processed.
     */
    public void a(Context context, JSONObject pluginEvents) {
        Iterator<String> iter = pluginEvents.keys();
        while (iter.hasNext()) {
            String k = iter.next();
            try {
                b(context, d.get(pluginEvents.getInt(k)));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean a(Context context) {
        if (!this.a.booleanValue()) {
            int plugin = TSConfig.getInstance(context).getPluginForEvent(Application.lIEyg(""));
            // A stored id of zero or less skips the signature check, leaving only the flag
            // fallback below.
            if (plugin > 0) {
                String key = null;
                if (plugin == 1) {
                    key = Application.lIEyg("");
                }
                if (key != null) {
                    this.a = Boolean.valueOf(c(context, key));
                }
            }
            // The condition reduces to "not yet enabled and b(context) is true", so the flag can
            // enable the feature even after a failed signature check.
            if (!(this.a.booleanValue() || !b(context) || this.a.booleanValue())) {
                this.a = Boolean.valueOf(true);
            }
        }
        return this.a.booleanValue();
    }
}
