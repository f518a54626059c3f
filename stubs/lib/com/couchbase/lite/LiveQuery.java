/*
 * Stand-in for Couchbase Lite 1.x's LiveQuery (see Manager for why the replacement exists): a query that
 * re-runs on a background thread when started and after every database change while started, and tells
 * its listeners (on that thread) only when the rows differ from the last run. stop() keeps the last
 * rows. Listeners are a list: one added twice is called twice.
 */
package com.couchbase.lite;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LiveQuery extends Query {
    private static final ExecutorService RUNNER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "LiveQuery");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile QueryEnumerator rows;
    private boolean runPending;

    LiveQuery(Query query) {
        super(query.database, query.view);
        startKey = query.startKey;
        endKey = query.endKey;
        descending = query.descending;
    }

    public void start() {
        synchronized (this) {
            if (started) return;
            started = true;
        }
        database.addLiveQuery(this);
        databaseChanged();
    }

    public void stop() {
        started = false;
        database.removeLiveQuery(this);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /** Takes out one occurrence. */
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /** A copy of the last rows, or null before the first run ends; starts the query if it isn't. */
    public QueryEnumerator getRows() {
        start();
        QueryEnumerator last = rows;
        return last != null ? last.copy() : null;
    }

    void databaseChanged() {
        synchronized (this) {
            if (!started || runPending) return;
            runPending = true;
        }
        RUNNER.execute(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    private void update() {
        synchronized (this) {
            runPending = false;
        }
        if (!started) return;
        ChangeEvent event;
        try {
            QueryEnumerator result = run();
            if (result.sameRows(rows)) return;
            rows = result;
            event = new ChangeEvent(result);
        } catch (CouchbaseLiteException e) {
            event = new ChangeEvent(null);
        }
        for (ChangeListener listener : listeners) listener.changed(event);
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final QueryEnumerator rows;

        ChangeEvent(QueryEnumerator rows) {
            this.rows = rows;
        }

        /** The rows of the run that changed, or null when it failed. */
        public QueryEnumerator getRows() {
            return rows;
        }
    }
}
