package com.obmevan.cattura_commons.vos.concurrent;

import com.obmevan.share.utils.interfaces.Callback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A bounded queue read by its own thread: each pushed item goes to the listener's onRead, in
 * order, with the callback it was pushed with. Shutting down lets the reader drain the queue,
 * then calls onFlush once.
 */
public final class FrameBuffer<T> {
    private static final Logger LOGGER = Logger.getLogger(FrameBuffer.class.getSimpleName());

    public static interface Listener<T> {
        void onRead(T $item, Callback<T> $callback);
        void onFlush();

        public static class Mixin<T> implements Listener<T> {
            @Override public void onRead(T $item, Callback<T> $callback) {}
            @Override public void onFlush() {}
        }
    }

    private static final class Entry<T> {
        final T item;
        final Callback<T> callback;
        Entry(T $item, Callback<T> $callback) { item = $item; callback = $callback; }
    }

    private final int _capacity;
    private final long _readTimeoutMs;
    private final Listener<T> _listener;
    private final BlockingQueue<Entry<T>> _queue;
    private volatile boolean _logReadTimeouts;
    private volatile boolean _dropFramesWhilePaused;
    private volatile boolean _paused;
    private volatile boolean _shuttingDown;
    private volatile boolean _shutdown;
    private Thread _reader;

    public FrameBuffer(int $capacity, long $readTimeoutMs, Listener<T> $listener) {
        _capacity = $capacity;
        _readTimeoutMs = $readTimeoutMs;
        _listener = $listener;
        _queue = new ArrayBlockingQueue<Entry<T>>($capacity);
    }

    public void logReadTimeouts(boolean $log) { _logReadTimeouts = $log; }
    public void dropFramesWhilePaused(boolean $drop) { _dropFramesWhilePaused = $drop; }

    /** Starts the reader thread under the given name; only the first call does anything. */
    public synchronized void startup(String $name) {
        if(_reader != null || _shutdown) {
            return;
        }
        _reader = new Thread(this::read, $name);
        _reader.setDaemon(true);
        _reader.start();
    }

    /**
     * Queues the item, waiting while the queue is full. Returns false once shutting down. While
     * paused with dropFramesWhilePaused set, the item is dropped and true is returned.
     */
    public boolean push(T $item, Callback<T> $callback) {
        if(_paused && _dropFramesWhilePaused && !_shuttingDown) {
            return true;
        }
        Entry<T> entry = new Entry<T>($item, $callback);
        try {
            while(!_shuttingDown) {
                if(_queue.offer(entry, _readTimeoutMs, TimeUnit.MILLISECONDS)) {
                    return true;
                }
            }
        } catch(InterruptedException $ex) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    public void pauseProcessing() { _paused = true; }
    public void resumeProcessing() { _paused = false; }

    /**
     * Refuses further pushes, lets the reader finish what is queued (paused or not) and call
     * onFlush, and waits for that unless called from the reader itself.
     */
    public void shutdown() {
        Thread reader;
        synchronized(this) {
            _shuttingDown = true;
            reader = _reader;
            if(reader == null) {
                _shutdown = true;
                return;
            }
        }
        if(reader != Thread.currentThread()) {
            try {
                reader.join();
            } catch(InterruptedException $ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isShuttingDown() { return _shuttingDown && !_shutdown; }
    public boolean isShutdown() { return _shutdown; }
    public boolean isPaused() { return _paused; }
    public int size() { return _queue.size(); }
    public int remainingCapacity() { return _queue.remainingCapacity(); }
    public double filledRatio() { return _queue.size() / (double)_capacity; }

    private void read() {
        try {
            while(true) {
                if(_paused && !_shuttingDown) {
                    Thread.sleep(Math.min(_readTimeoutMs, 10L));
                    continue;
                }
                Entry<T> entry = _shuttingDown ? _queue.poll() : _queue.poll(_readTimeoutMs, TimeUnit.MILLISECONDS);
                if(entry == null) {
                    if(_shuttingDown) {
                        break;
                    }
                    if(_logReadTimeouts) {
                        LOGGER.log(Level.INFO, "{0}: nothing to read for {1} ms", new Object[]{Thread.currentThread().getName(), _readTimeoutMs});
                    }
                    continue;
                }
                try {
                    _listener.onRead(entry.item, entry.callback);
                } catch(RuntimeException $ex) {
                    LOGGER.log(Level.WARNING, "Listener failed on " + entry.item, $ex);
                }
            }
        } catch(InterruptedException $ex) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                _listener.onFlush();
            } finally {
                _shutdown = true;
            }
        }
    }
}
