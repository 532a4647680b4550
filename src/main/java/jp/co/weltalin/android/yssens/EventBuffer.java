/*
 * Base class for the event buffers. enqueue hands events to a LinkedBlockingQueue, and the worker
 * thread started by startQueueThread drains that queue, persists each event through the subclass,
 * and calls SensCore.flush based on elapsed time and fullness. Subclasses supply the storage
 * (persist, trim, delete, prepareToFlush) and the shutdown (cleanup, flush). running ends the
 * loop, and hasPending tells it that stored events are waiting to be sent.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/* package */abstract class EventBuffer {
    protected static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    protected Thread thread = null;

    /**
     * volatile so that a change made from another thread is seen by the worker loop.
     */
    protected volatile boolean running = true;

    protected volatile boolean polling = false;

    protected BlockingQueue<Event> queue = null;

    protected SensCore settings = null;

    protected boolean hasPending = false;

    public EventBuffer() {
        queue = new LinkedBlockingQueue<Event>();
        settings = SensCore.getInstance();
    }

    /**
     * @return Whether at least timeoutSec seconds have passed since the last
     *         transfer time.
     */
    private boolean isTimeoutElapsed(long timeoutSec) {
        boolean timeout = false;

        // Compares whole seconds: with timeoutSec 30 and the last send at second 100, this returns
        // true from second 130 on.
        long sec = System.currentTimeMillis() / 1000L;
        long lastSendTimeSec = settings.getLastSendTime();
        if ((sec - lastSendTimeSec) >= timeoutSec) {
            timeout = true;
        }

        return timeout;
    }

    public abstract void cleanup();

    /**
     * @param sendList
     *            Keys of the entries to delete.
     */
    public abstract void delete(ArrayList<Integer> sendList);

    /**
     * @param eventJson
     *            JSON array of container of retrieved events.
     * @param sendList
     *            flushing target entries.
     * @param eventLimit
     *            Number of retrieved max events.
     */
    public abstract void prepareToFlush(JSONArray eventJson, ArrayList<Integer> sendList,
            int eventLimit);

    public abstract void enqueue(Event ev);

    public abstract void trim();

    public abstract void persist(Event ev);

    /**
     * @return Whether event buffer is full.
     */
    public abstract boolean isFull();

    /**
     * @return Whether the buffer storage is available.
     */
    public abstract boolean isAvailable();

    public abstract void flush();

    public void startQueueThread() {
        thread = new Thread(new Runnable() {
            // Read once when the thread is created, so later changes to the settings do not affect
            // this loop.
            private long flushFrequency = settings.getFlushFrequency();

            private long sendTimeout = settings.getSendTimeout();

            @Override
            public void run() {
                try {
                    Event ev = null;
                    while (running) {
                        polling = true;
                        try {
                            // flushFrequency is in seconds, and values below 1 fall back to a
                            // one-second poll.
                            long millis = (flushFrequency < 1) ? 1000 : (flushFrequency * 1000L);
                            // The timed wait lets the loop wake up and check for pending sends
                            // even when no new events arrive.
                            ev = queue.poll(millis, timeUnit);
                        } catch (Exception e) {
                            SdkUtils.logError(SdkUtils.getStackTraceString(e));
                        }
                        // A timeout or a DUMMY event stores nothing. It only sends pending events
                        // once both sendTimeout and flushFrequency seconds have passed since the
                        // last send.
                        if (ev == null || ev.type == Event.EventType.DUMMY) {
                            if (hasPending && isTimeoutElapsed(sendTimeout) && isTimeoutElapsed(flushFrequency)) {
                                settings.flush();
                            }
                        } else {
                            // A real event is stored first. It is then sent early only when the
                            // network is up and flushFrequency seconds have passed.
                            persist(ev);
                            if (settings.isNetworkAvailable() && isTimeoutElapsed(flushFrequency)) {
                                settings.flush();
                            }
                            // When the buffer is full, it sends if online; otherwise trim drops
                            // the oldest entries to make room.
                            if (isFull()) {
                                if (settings.isNetworkAvailable()) {
                                    settings.flush();
                                } else {
                                    trim();
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable ends the loop, and cleanup and flush then tear down the
                    // storage.
                    SdkUtils.logException("YSSensEventBuffer.startQueueThread.thread.run", e);
                    cleanup();
                    flush();
                }
                // Cleared once the thread leaves run.
                polling = false;
            }
        });
        thread.start();
    }
}
