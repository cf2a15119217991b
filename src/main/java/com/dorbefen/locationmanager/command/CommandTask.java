/*
 * Runs commands that arrive as JSON arrays against the background geolocation engine, one at a
 * time and in arrival order. enqueue parses each command into a CommandTask and appends it to a
 * shared static list while holding that list's monitor. It then starts draining only if no drain
 * is already running. processQueue removes the head task and submits it to the engine's thread
 * pool, where run picks a handler by action name. The handler's success or error callback calls
 * processQueue again, so the next task starts only after the current one reports, and the drain
 * clears its flag when the list is empty.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {

    public static final String TAG = Application.lIEyg("");

    private static final String PREFIX = Application.lIEyg("");

    /**
     * Shared across all callers; every read and write of the list happens while holding this
     * list's own monitor.
     */
    private static final List<CommandTask> pending = new ArrayList<>();
    /**
     * True while a drain chain is running, so a second enqueue call adds its commands without
     * starting a parallel chain.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * Element 0 of the command array; run compares it to the known actions without regard to case.
     */
    private String action;
    /**
     * Element 1 of the command array, or null when the array has only one element; any further
     * elements are ignored.
     */
    private Object argument = null;

    /**
     * Held weakly so a queued task does not keep the context alive; getContext turns a cleared
     * reference into a CommandException.
     */
    private WeakReference<Context> contextRef;

    /**
     * The queue advances only when one of these is called, since both implementations in
     * processQueue call processQueue again.
     */
    interface ResultCallback {
        void onSuccess();
        void onError(CommandException e);
    }
    private ResultCallback callback;

    static class CommandException extends Exception {
        /**
         * The message is kept in this field rather than passed to Exception, so getMessage returns
         * null and only toString carries it, after a fixed prefix.
         */
        private String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.lIEyg("") + message;
        }
    }

    /**
     * Parses one command; a failure reading element 0 as a string is rethrown as CommandException,
     * which addToQueue logs before dropping the command.
     */
    private CommandTask(JSONArray arguments) throws CommandException {
        try {
            action = arguments.getString(0);
            if (arguments.length() > 1) {
                this.argument = arguments.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.lIEyg(""));
        }
    }

    /**
     * The context and callback are stored before submitting because run and the handlers read both
     * fields on the pool thread.
     */
    private void execute(final Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;

        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Adds command(s) to pending queue and executes queue
     */
    public static void enqueue(Context context, JSONArray commands) {
        // The lock is held while parsing, so one call's commands enter the list as a contiguous
        // block relative to other enqueue calls.
        synchronized (pending) {
            try {
                // The first element decides the shape. If it is itself an array, every element is
                // a separate command, so [["a"],["b",true]] gives two tasks; otherwise the whole
                // array is one command, as with ["b",true]. An empty array makes get(0) throw,
                // which is logged and queues nothing. A later element that is not an array throws
                // and skips the rest of the batch, though commands already added stay queued.
                if (commands.get(0).getClass() == JSONArray.class) {
                    int length = commands.length();
                    for (int i = 0; i < length; i++) {
                        addToQueue(commands.getJSONArray(i));
                    }
                } else {
                    addToQueue(commands);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.lIEyg("") + e.getMessage()));
            }
        }
        // This check runs after the lock is released. Only the caller that flips the flag from
        // false to true starts draining; later callers rely on that chain to reach their commands.
        if (draining.compareAndSet(false, true)) {
            processQueue(context);
        }
    }

    /**
     * Called while enqueue holds the pending lock; an unparsable command is logged and skipped
     * rather than aborting the batch.
     */
    private static void addToQueue(JSONArray args) {
        try {
            CommandTask task = new CommandTask(args);
            pending.add(task);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Re-entered from each task's callback, often on a pool thread. The emptiness check and the
     * flag reset share the lock with enqueue's additions. A command added before this lock is
     * taken is picked up here, while one added afterwards finds the flag false and starts a new
     * chain.
     */
    private static void processQueue(final Context context) {
        synchronized (pending) {
            if (pending.isEmpty()) {
                draining.set(false);
                return;
            }
            // execute only submits the task to the pool, so the lock is released at once and the
            // task's work runs outside it.
            pending.remove(0).execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    processQueue(context);
                }

                @Override
                public void onError(CommandException e) {
                    // An error is logged and does not stop the queue; the next command still runs.
                    TSLog.logger.error(TSLog.error(e.toString() + Application.lIEyg("")), e);
                    processQueue(context);
                }
            });
        }
    }


    /**
     * Requires an exact class match, not a subtype or convertible value. For example, a numeric 1
     * where Boolean is expected fails with a message naming both classes, and a null argument
     * fails separately.
     */
    private void checkArgument(Class<?> expectedClass) throws CommandException {
        if (this.argument == null) {
            throw new CommandException(action + Application.lIEyg("") + expectedClass + Application.lIEyg(""));
        }
        if (this.argument.getClass() != expectedClass) {
            throw new CommandException(action + Application.lIEyg("") + expectedClass + Application.lIEyg("") + this.argument.getClass().toString());
        }
    }

    /**
     * Execute a Runnable
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.lIEyg("") + this.action + Application.lIEyg("") + this.argument + Application.lIEyg(""));
        try {
            if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                stop();
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                changeTrackingMode(TSConfig.TRACKING_MODE_LOCATION);
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                changeTrackingMode(TSConfig.TRACKING_MODE_GEOFENCE);
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.lIEyg(""))) {
                destroyLog();
            } else {
                // An unknown action is reported as an error, which logs it and lets the queue go
                // on.
                this.callback.onError(new CommandException(Application.lIEyg("") + action));
            }
        } catch (CommandException e) {
            // Exceptions thrown by handlers, such as a wrong argument type or a collected context,
            // end here and are reported as errors instead of reaching the pool.
            this.callback.onError(e);
        }
    }

    private void changeTrackingMode(final int mode) throws CommandException {
        final Context context = this.getContext();
        TSConfig config = TSConfig.getInstance(context);
        final boolean wasEnabled = config.getEnabled();
        // The change is measured before setTrackingMode overwrites the stored mode.
        boolean trackingModeChanged = config.getTrackingMode() != mode;
        config.setTrackingMode(mode);

        // The command completes when the tracking service calls onLocation, and fails with the
        // numeric error code as its message.
        TSLocationCallback callback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                CommandTask.this.callback.onSuccess();
            }
            @Override
            public void onError(Integer errorCode) {
                CommandTask.this.callback.onError(new CommandException(errorCode.toString()));
            }
        };

        // A live switch happens only when the requested mode differs from the stored one and
        // tracking was enabled. If the mode already matched or tracking was off, startTracking
        // runs with the mode just stored.
        if (trackingModeChanged && wasEnabled) {
            // Tracking mode changed while enabled
            TrackingService.changeTrackingMode(context, mode, callback);
        } else {
            // Otherwise start tracking in the configured tracking mode
            TrackingService.startTracking(context, callback);
        }
    }

    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                CommandTask.this.callback.onError(new CommandException(error));
            }
        });
    }

    private void changePace() throws CommandException {
        checkArgument(Boolean.class);
        final Context context  = this.getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean value = (Boolean) this.argument;
        // When the stored moving state already equals the requested value, success is reported at
        // once without calling changePace.
        if (config.getIsMoving() == value) {
            this.callback.onSuccess();
        } else {
            bgGeo.changePace(value, new TSCallback() {
                @Override
                public void onSuccess() {
                    CommandTask.this.callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    CommandTask.this.callback.onError(new CommandException(error));
                }
            });
        }
    }

    private void updateConfig() throws CommandException {
        checkArgument(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject((JSONObject) this.argument);
        // Success is reported as soon as updateWithJSONObject returns; there is no asynchronous
        // completion here.
        this.callback.onSuccess();
    }

    private void addGeofence() throws CommandException {
        checkArgument(JSONObject.class);
        JSONObject jsonGeofence = (JSONObject) this.argument;
        try {
            // Success follows once addGeofence returns, and a parsing or builder exception becomes
            // an error.
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence(jsonGeofence));
            this.callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            this.callback.onError(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkArgument(JSONArray.class);
        JSONArray jsonGeofences = (JSONArray) this.argument;

        List<TSGeofence> geofences = new ArrayList<>();

        // Every entry is built before any is added, so one bad entry fails the whole command and
        // none of the batch reaches addGeofences.
        for (int i = 0; i < jsonGeofences.length(); i++) {
            try {
                JSONObject jsonGeofence = jsonGeofences.getJSONObject(i);
                geofences.add(buildGeofence(jsonGeofence));
            } catch (JSONException | TSGeofence.Exception e) {
                this.callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }

        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                CommandTask.this.callback.onError(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        checkArgument(String.class);
        Context context = getContext();

        String identifier = String.valueOf(this.argument);
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                // Failure is passed on as success as well, so a failed removal neither logs an
                // error nor holds up the queue.
                CommandTask.this.callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // A missing argument is replaced with an empty array, so this command, unlike the others,
        // accepts no argument and then passes an empty identifier list.
        if (this.argument == null) { this.argument = new JSONArray(); }
        checkArgument(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray jsonIdentifiers = (JSONArray) this.argument;
            int length = jsonIdentifiers.length();
            for (int i = 0; i < length; i++) {
                // Each element is converted with toString, so a numeric identifier such as 7
                // becomes "7".
                identifiers.add(jsonIdentifiers.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                // As in removeGeofence, a failure is reported as success.
                CommandTask.this.callback.onSuccess();
            }
        });
    }

    private void uploadLog() throws CommandException {
        checkArgument(String.class);
        String url = String.valueOf(this.argument);
        // A newly created query is passed unchanged to uploadLog together with the URL string
        // taken from the argument.
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(this.getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                CommandTask.this.callback.onError(new CommandException(error));
            }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                CommandTask.this.callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                CommandTask.this.callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Called inside each handler, so a context collected while the task waited in the queue
     * surfaces as a CommandException at run time, which run reports as an error.
     */
    private Context getContext() throws CommandException {
        Context context = this.contextRef.get();
        if (context == null) {
            throw new CommandException(Application.lIEyg(""));
        }
        return context;
    }


    /**
     * Every key is optional. Absent keys leave the builder's own values, and build decides whether
     * the result is acceptable, throwing TSGeofence.Exception otherwise.
     */
    private static TSGeofence buildGeofence(JSONObject js) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (js.has(Application.lIEyg(""))) {
            builder.setIdentifier(js.getString(Application.lIEyg("")));
        }
        if (js.has(Application.lIEyg(""))) {
            builder.setLatitude(js.getDouble(Application.lIEyg("")));
        }
        if (js.has(Application.lIEyg(""))) {
            builder.setLongitude(js.getDouble(Application.lIEyg("")));
        }
        if (js.has(Application.lIEyg(""))) {
            // The radius is read as a double and narrowed to float, so any precision beyond float
            // is lost.
            builder.setRadius((float) js.getDouble(Application.lIEyg("")));
        }
        if (js.has(Application.lIEyg(""))) {
            // These flags and the loitering delay are cast directly rather than read with
            // getBoolean or getInt, so the JSON value must already be a Boolean or an Integer.
            builder.setNotifyOnEntry((Boolean) js.get(Application.lIEyg("")));
        }
        if (js.has(Application.lIEyg(""))) {
            builder.setNotifyOnExit((Boolean) js.get(Application.lIEyg("")));
        }
        if (js.has(Application.lIEyg(""))) {
            builder.setNotifyOnDwell((Boolean) js.get(Application.lIEyg("")));
        }
        if (js.has(Application.lIEyg(""))) {
            builder.setLoiteringDelay((Integer) js.get(Application.lIEyg("")));
        }
        if (js.has(Application.lIEyg(""))) {
            builder.setExtras(js.getJSONObject(Application.lIEyg("")));
        }
        return builder.build();
    }

 }
