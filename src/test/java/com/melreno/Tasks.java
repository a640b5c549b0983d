package com.melreno;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app's AsyncTasks and main-looper work to completion. */
public final class Tasks {
    private static PausedExecutorService executor;

    /** Call before the activity starts its first task. */
    public static void install() {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    public static void runAll() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
