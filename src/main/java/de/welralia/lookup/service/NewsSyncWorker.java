/*
 * Runs a news sync as asynchronous WorkManager work. startWork hands the resolver to
 * FutureAdapter, which calls startSync with a completer. startSync either completes at once with
 * success when sync is disabled, or stores the completer and starts NewsSyncer, whose
 * onSyncFinished callback completes it later. onStopped stops the syncer.
 */
package de.welralia.lookup.service;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import de.welralia.lookup.App;

import java.util.Objects;

import unnamed.FutureAdapter;
import unnamed.FutureSource;
import unnamed.NewsSyncer;

public class NewsSyncWorker extends ListenableWorker implements NewsSyncer.Callback {
    /**
     * Set only by startSync when sync is enabled; onSyncFinished needs it to be set by then.
     */
    private FutureAdapter.Completer<ListenableWorker.Result> completer;
    private final FutureAdapter.Resolver<ListenableWorker.Result> resolver;
    private NewsSyncer syncer;

    public NewsSyncWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.resolver = this::startSync;
        // The worker is the syncer's callback, so onSyncFinished and getContext are called by the
        // syncer.
        this.syncer = new NewsSyncer(App.getNewsManager(), this);
    }

    private Object startSync(FutureAdapter.Completer<ListenableWorker.Result> completer) {
        if (!App.getNewsManager().isSyncEnabled()) {
            // Success here only means that the work won't be retried.
            completer.set(ListenableWorker.Result.success());
            return this;
        }
        this.completer = completer;
        syncer.start();
        return this;
    }

    @Override
    public Context getContext() {
        // The syncer gets the application context, not a shorter-lived one.
        return getApplicationContext();
    }

    @Override
    public void onSyncFinished() {
        // The result is always success, so this path never asks WorkManager to retry or report
        // failure.
        getCompleter().set(ListenableWorker.Result.success());
    }

    @Override
    public void onStopped() {
        super.onStopped();
        syncer.stop();
    }

    /**
     * Turns a missing completer into an IllegalStateException, for instance if onSyncFinished
     * arrives when startSync never stored one.
     */
    private FutureAdapter.Completer<ListenableWorker.Result> getCompleter() {
        try {
            return Objects.requireNonNull(this.completer);
        } catch (NullPointerException e) {
            throw new IllegalStateException("Worker completer shouldn't be null ATM.");
        }
    }

    @Override
    public FutureSource<ListenableWorker.Result> startWork() {
        return FutureAdapter.getFuture(this.resolver);
    }
}
