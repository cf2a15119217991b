/*
 * Broadcast receiver that stores the most probable activity from each Play Services
 * activity-recognition result in a static field. TrackingService requests and removes updates with
 * getPendingIntent and reads getLastActivity when it builds each TSLocation.
 */
package com.dorbefen.locationmanager.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity updates that Play Services reports and keeps the last one.
 */
public class ActivityRecognitionService extends BroadcastReceiver {
    /**
     * The field is volatile because onReceive writes it while TrackingService's listeners read it.
     * Before any result arrives it reports UNKNOWN with confidence 100.
     */
    private static volatile DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    /** The last activity reported, or an unknown one before any. */
    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }

    /** The PendingIntent that activity updates are requested with. */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        // The fixed request code 0 and the explicit component give startTracking and stopTracking
        // an equal PendingIntent, so the removal matches the request. FLAG_MUTABLE lets the result
        // be filled into the intent when it is sent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a recognition result leave the last activity unchanged.
        if (ActivityRecognitionResult.hasResult(intent)) {
            lastActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        }
    }
}
