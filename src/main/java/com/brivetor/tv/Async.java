package com.brivetor.tv;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Execution de taches hors thread UI + retour sur le thread principal.
final class Async {
    /**
     * At most three background tasks run at once; further ones wait in the queue.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(3);
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Async() {
    }
}
