/*
 * Plays a named raw sound resource as debug feedback, only while TSConfig's debug flag is on; the
 * single shared instance keeps no state.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the SDK's debug sounds while the config's debug flag is on.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    /** Plays the named raw sound resource; nothing where the app has no such resource. */
    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // getIdentifier returns 0 when the app has no raw resource of that name, and that case is
        // turned into a null player.
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        MediaPlayer player = id == 0 ? null : MediaPlayer.create(context, id);
        if (player != null) {
            // No player is kept, so releasing it on completion is what frees it. Without this
            // listener, each sound would leak a MediaPlayer.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
