package de.welralia.lookup.service;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import de.welralia.lookup.App;

import java.util.Objects;

import unnamed.FutureAdapter;
import unnamed.FutureSource;
import unnamed.NewsSyncer;

/**
 * Runs NewsSyncer as background work and completes the work's future from the sync callback.
 */
public class NewsSyncWorker extends ListenableWorker implements NewsSyncer.Callback {
    private FutureAdapter.Completer<ListenableWorker.a> completer;
    private final FutureAdapter.Resolver<ListenableWorker.a> resolver;
    private NewsSyncer syncer;

    public NewsSyncWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.resolver = this::startSync;
        this.syncer = new NewsSyncer(App.getNewsManager(), this);
    }

    /**
     * The completer is stored only when sync is enabled, and onSyncFinished depends on it. When
     * sync is disabled, the work completes at once and the syncer never starts.
     */
    private Object startSync(FutureAdapter.Completer<ListenableWorker.a> completer) {
        if (!App.getNewsManager().isSyncEnabled()) {
            // Success here only means that the work won't be retried.
            completer.set(ListenableWorker.a.c());
            return this;
        }
        this.completer = completer;
        syncer.start();
        return this;
    }

    @Override
    public Context getContext() {
        return d();
    }

    @Override
    public void onSyncFinished() {
        // If no completer was stored first, getCompleter throws IllegalStateException.
        getCompleter().set(ListenableWorker.a.c());
    }

    @Override
    public void n() {
        super.n();
        syncer.stop();
    }

    private FutureAdapter.Completer<ListenableWorker.a> getCompleter() {
        try {
            FutureAdapter.Completer<ListenableWorker.a> completer = this.completer;
            return Objects.requireNonNull(completer);
        } catch (NullPointerException e) {
            // Turns a missing completer into IllegalStateException with a message, instead of a
            // bare NullPointerException.
            throw new IllegalStateException("Worker completer shouldn't be null ATM.");
        }
    }

    @Override
    public FutureSource<ListenableWorker.a> q() {
        // The same resolver is handed over on every call, so each new future runs startSync again.
        return FutureAdapter.getFuture(this.resolver);
    }
}
