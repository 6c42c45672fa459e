/*
 * An HttpClient that runs a polling worker thread. startSending moves the client to STATE_RUNNING
 * and starts a Worker, which loops while that state lasts. On each pass the worker first checks
 * drained signals for a cancel, then acts on its mode, then sleeps for getPollDelay. startSending
 * creates the worker in mode 1, which opens the client's connection, sends the pending requests
 * except those on the "online" channel, and closes the streams on every pass. In mode CMD_FETCH
 * the worker sends its held context once and then reads from the connection kept by
 * openFetchConnection. An error ends the worker and returns the state to STATE_IDLE.
 */
package com.al.game.events;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HttpClient that sends and receives events on a worker thread.
 */
public final class HttpLoader extends HttpClient {

    /**
     * Opened on first use and then reused for every fetch.
     */
    private HttpConnection fetchConnection;

    private volatile boolean running;

    public HttpLoader(String url) {
        super(url);
    }

    public final void startSending() {
        // A call made while the client is already running returns without starting a second
        // worker.
        if (getState() == STATE_RUNNING) {
            return;
        }
        setState(STATE_RUNNING);
        new Thread(new Worker(1)).start();
    }

    private final class Worker implements Runnable {
        private static final int CMD_CANCEL = 1;
        private static final int CMD_FETCH = 2;

        private final int mode;
        private GameContext pending;

        private Worker(final int mode) {
            this(mode, null);
        }

        private Worker(final int mode, GameContext ctx) {
            this.mode = mode;
            this.pending = ctx;
        }

        public final void run() {
            try {
                while (getState() == STATE_RUNNING) {
                    Integer[] signals = drainSignals();
                    for (int i = 0; i < signals.length; i++) {
                        // Any signal other than CMD_CANCEL throws, which ends the worker through
                        // the catch below.
                        switch (signals[i].intValue()) {
                            case CMD_CANCEL:
                                // Returns at once and skips the remaining signals, and no streams
                                // are closed on this path.
                                setState(STATE_IDLE);
                                return;
                            default:
                                throw new IllegalArgumentException();
                        }
                    }

                    switch (mode) {
                        // Mode 1 is the send pass. It shares the value 1 with CMD_CANCEL, but
                        // modes and signals come from different sources.
                        case 1:
                            openConnection();
                            sendRequest(getConnection(), drainRequests());
                            closeStreams();
                            break;

                        case CMD_FETCH:
                            if (pending != null) {
                                sendRequest(openFetchConnection(), new GameContext[]{pending});
                                // Cleared so that later passes only receive.
                                pending = null;
                            }
                            receiveFrom(openFetchConnection());
                            break;
                    }

                    try { // throttle
                        // If the sleep is interrupted, the exception is printed and the loop
                        // carries on.
                        Thread.sleep(getPollDelay());
                    } catch (InterruptedException ex) {
                        System.err.println(ex);
                    }
                }
            } catch (Throwable f) {
                f.printStackTrace();
                setState(STATE_IDLE); // the worker ends here: startSending may start a new one
            }
        }
    }

    protected synchronized GameContext[] drainRequests() {
        // The array is sized for all pending contexts and then trimmed to the ones kept, so 5
        // pending with 2 on "online" gives 3. pendingRequests itself is only read here, never
        // emptied.
        GameContext[] arr = new GameContext[pendingRequests.size()];
        int i = 0;
        for (Enumeration e = pendingRequests.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (((GameContext) o).getChannel().equals("online")) {
                continue;
            }
            arr[i++] = (GameContext) o;
        }
        GameContext[] tmp = new GameContext[i];
        System.arraycopy(arr, 0, tmp, 0, tmp.length);
        return tmp;
    }

    private final void processCommands() {
        openConnection();
    }

    private final HttpConnection getResources() {
        return getConnection();
    }

    private final void finish() {
        closeStreams();
    }

    protected synchronized HttpConnection openFetchConnection() {
        // On IOException the state is set to 5 and null is returned, and the next call tries to
        // open the connection again.
        if (fetchConnection == null) {
            try {
                fetchConnection = (HttpConnection) Connector.open(getUrl(), Connector.READ_WRITE, true);
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
                ex.printStackTrace();
                setState(5);
            }
        }
        return fetchConnection;
    }
}
