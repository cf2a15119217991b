/*
 * A Runnable that shows a long Toast with the title and reason on separate lines; it must be
 * posted to a thread with a Looper, such as the main thread.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error's title and reason to the app's user; post it to the main thread.
 */
public class ErrorReporter implements Runnable {
    private final Context context;
    private final String title;
    private final String reason;

    public ErrorReporter(Context context, String title, String reason) {
        this.context = context;
        this.title = title;
        this.reason = reason;
    }

    @Override
    public void run() {
        // The title and reason are joined by a newline, so the reason appears on the Toast's
        // second line.
        Toast.makeText(context, title + "\n" + reason, Toast.LENGTH_LONG).show();
    }
}
