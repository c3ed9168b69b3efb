/*
 * Lets a component wait while AWT events keep being processed. pumpEvents first rethrows any error
 * stored with setError. In event-queue mode it sets up a queue on its first call and dispatches
 * queued events on later calls. It then waits on lock for at most 20 ms, a wait that setStatus
 * cuts short. A static initializer turns java.version into a JDK level, which picks the Platform
 * bridge and the queue strategy.
 */
package BraviFen;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.Vector;

public class AsyncBase extends BaseConfig implements Waitable {

    public CodecException error = null;
    public ZipPlaceholder reader = null;
    public int status;
    public boolean absoluteTimeout;
    public long timestamp;
    private Vector pending = null;
    public boolean initialized = true;
    public boolean useEventQueue;
    private static EventQueue eventQueue;
    private static Thread dispatchThread;
    public static Platform bridge;
    public static int jdkVersion;

    private static boolean isJdkAtLeast(int level) {
        boolean result = (level <= jdkVersion);
        if (!result) {
            System.err.println("Cannot simulate JDK " + level + ". " +
                "Current JDK is " + System.getProperty("java.version", "unknown") + ".");
        }
        return result;
    }

    /**
     * Chooses the Platform adapter by JDK level: below 2, below 4, or 4 and up; the static
     * initializer passes jdkVersion itself.
     */
    private static void initBridge(int level) {
        if (isJdkAtLeast(level)) {
            if (level < 2) {
                bridge = new BasicSocketAdapter();
            } else if (level < 4) {
                bridge = new ModernSocketAdapter();
            } else {
                bridge = new ReuseAddressSocketAdapter();
            }
        }
    }

    public AsyncBase(Object sync) {
        super(sync);
        pending = new Vector();
        try { setAsync(true); } catch (CodecException ignored) {}
    }

    public String applySetting(ArgumentReader reader) throws CodecException {
        if (reader.matches("AbsoluteTimeout")) {
            if (!reader.isQuery) {
                absoluteTimeout = reader.booleanValue();
            } else {
                return String.valueOf(absoluteTimeout);
            }
        } else {
            return super.applySetting(reader);
        }
        return "";
    }

    public void awaitStatus(int timeoutMs) throws CodecException {
        pumpEvents(timeoutMs);
    }

    /**
     * notifyAll wakes any thread waiting on lock in pumpEvents, so a status change ends its wait
     * early.
     */
    public void setStatus(int code) {
        synchronized (lock) {
            status = code;
            lock.notifyAll();
        }
    }

    public void updateTimestamp() {
        // Status 0 stops the clock by storing 0; any other status stamps the current time.
        timestamp = (status == 0) ? 0L : System.currentTimeMillis();
    }

    /**
     * Keeps the first error: a new one is ignored while one is held, and null clears it.
     */
    public void setError(CodecException e) {
        if (e == null || error == null) {
            error = e;
        }
    }

    public void setAsync(boolean val) throws CodecException {
        synchronized (lock) {
            useEventQueue = val;
        }
    }

    public void updateTimestampIfIdle(int value) {
        // Refreshes only when timeouts are not absolute and a timestamp is already running.
        if (!absoluteTimeout && timestamp != 0L) {
            updateTimestamp();
        }
    }

    public void pump() throws CodecException {
        synchronized (lock) {
            pumpEvents(50);
        }
    }

    public void pumpEvents(int timeoutMs) throws CodecException {
        // A negative timeout is rejected, and a pending error is thrown before any event work.
        if (timeoutMs < 0) throw new CodecException(201);
        if (error != null) throw error;
        if (useEventQueue) {
            // The first call in event-queue mode only sets up the queue and returns without
            // waiting; if no system queue is available, the mode is turned off.
            if (eventQueue == null) {
                EventQueue eq = null;
                try {
                    eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
                } catch (Throwable ignored) {}
                useEventQueue = (eq != null);
                if (!useEventQueue) return;
                if (jdkVersion == 1) {
                    eventQueue = eq;
                } else {
                    if (EventQueue.isDispatchThread()) {
                        dispatchThread = Thread.currentThread();
                    }
                    // From JDK level 2, a RelayEventQueue is installed over the system queue
                    // through the bridge, and the dispatch thread is recorded if this call runs on
                    // it.
                    eventQueue = setEventQueue(new RelayEventQueue());
                    bridge.swapEventQueues(eq, eventQueue);
                }
                return;
            } else {
                if (jdkVersion == 1) {
                    // At level 1, one event is taken per call and handed to the bridge; a
                    // successful hand-off returns at once.
                    if (eventQueue.peekEvent() != null) {
                        boolean dispatched = false;
                        try {
                            AWTEvent e = eventQueue.getNextEvent();
                            bridge.postEvent(e);
                            dispatched = true;
                        } catch (Throwable ignored) {}
                        if (error != null) throw error;
                        // Only a successfully handled event skips the wait below
                        if (dispatched) return;
                    }
                } else if (dispatchThread != null || EventQueue.isDispatchThread()) {
                    try {
                        // When a dispatch thread was recorded or this is the dispatch thread, the
                        // relay is drained here. With nothing queued, an event built by the bridge
                        // for this component is posted instead.
                        if (eventQueue.peekEvent() != null) {
                            while (eventQueue.peekEvent() != null) {
                                AWTEvent e = eventQueue.getNextEvent();
                                ((RelayEventQueue) eventQueue).dispatchEvent(e);
                            }
                            // Events were handled, so the wait below shrinks to 1 ms.
                            timeoutMs = 1;
                        } else {
                            AWTEvent e = bridge.toAwtEvent(this);
                            eventQueue.postEvent(e);
                        }
                    } catch (Throwable ignored) {}
                }
            }
        }
        // The wait is capped at 20 ms so errors and events are rechecked often. A timeout of 0
        // skips waiting. Object.wait needs lock's monitor, which is taken here for callers such as
        // awaitStatus that do not hold it.
        if (timeoutMs > 0) {
            try {
                synchronized (lock) { lock.wait((timeoutMs > 20) ? 20 : timeoutMs); }
            } catch (Exception ignored) {}
        }
        if (error != null) throw error;
    }

    public static EventQueue setEventQueue(EventQueue q) {
        eventQueue = q;
        return q;
    }

    public static Thread getDispatchThread() {
        return dispatchThread;
    }

    public static Thread setDispatchThread(Thread t) {
        dispatchThread = t;
        return t;
    }

    // Queue pushed over the system queue; makes dispatchEvent callable from pumpEvents
    private static class RelayEventQueue extends EventQueue {
        public void dispatchEvent(AWTEvent e) {
            super.dispatchEvent(e);
        }

        /**
         * Removes itself before pushing q, so the pushed queue takes the relay's place instead of
         * sitting above it.
         */
        public void push(EventQueue q) {
            pop();
            super.push(q);
        }

        public void pop() {
            // Clearing the static queue makes the next pumpEvents install a new relay.
            super.pop();
            setEventQueue(null);
        }

        public AWTEvent getNextEvent() throws InterruptedException {
            // Once the dispatch thread itself reads from the relay, the recorded thread is
            // cleared.
            if (getDispatchThread() != null && jdkVersion > 1 &&
                EventQueue.isDispatchThread()) {
                setDispatchThread(null);
            }
            return super.getNextEvent();
        }
    }

    static {
        // Compares version strings as text. A missing property counts as "1.1" and gives 1,
        // "1.3.1" gives 3, and "1.8.0" gives 4.
        String version = System.getProperty("java.version", "1.1");
        if (version.compareTo("1.2") < 0) {
            jdkVersion = 1;
        } else if (version.compareTo("1.3") < 0) {
            jdkVersion = 2;
        } else if (version.compareTo("1.4") < 0) {
            jdkVersion = 3;
        } else if (version.compareTo("1.5") < 0) {
            jdkVersion = 4;
        } else {
            jdkVersion = 4;
        }
        initBridge(jdkVersion);
    }
}
