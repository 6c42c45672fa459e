package com.al.game.events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.al.game.GameMidlet;

/**
 * Queues GameContext requests; a background thread started by start() sends them in batches,
 * retrying each batch up to maxRetries times, and collects the replies in responses.
 */
public class HttpClient implements LoadingProgress {
	public static final int STATE_RUNNING = 1;

	public static final int STATE_CONNECTING = 2;

	public static final int STATE_SENDING = 3;

	public static final int STATE_IDLE = 4;

	public static final int STATE_RECEIVING = 5;

	public static final int STATE_FINISHED = 6;

	public static final int MODE_DEFAULT = 1;

	/** Distinct error codes for each step of our operation. */
	public int connectErrorBase = 1;

	public int readErrorBase = 2;

	public int sendErrorBase = 3;

	public int parseErrorBase = 4;

	public int ioErrorBase = 5;

	public int closeErrorBase = 6;

	/** The active connection through which we are communicating. */
	HttpConnection connection = null;

	/** This corresponds to that opened streams from the connection */
	private DataInputStream dis = null;

	private int pollDelay = 500;

	private final String url;

	private DataOutputStream dos = null;

	/** Contains GameContext objects waiting to be sent. */
	public final Vector pendingRequests = new Vector();

	/** Contains the active requests during an operation. */
	protected GameContext[] currentRequests;

	/** Contains GameContext objects that were returned from the submission. */
	public final Vector responses = new Vector();

	/** Stores the objects received from the last read. */
	protected GameContext[] receivedPayloads;

	/** Contains the Integer type signals. */
	private final Vector pendingSignals = new Vector();

	/** The current state of the client. */
	volatile int state = STATE_IDLE;

	/** Maintains the cookie. */
	private String cookie;

	/** Supplemental header names/values */
	private Vector headerNames;

	private Vector headerValues;

	private GameMidlet listener;

	private int loadingPercent;

	/**
	 * If false, the connection is closed before the next one is opened;
	 * if true, it is closed right after each exchange.
	 */
	boolean keepAlive = true;

	private final int maxRetries = 3;

	private String method = "POST";

	private int errorCode = 0;

	public HttpClient(final String url) {
		super();
		this.url = url;
	}

	public int getLoadingPercent() {
		return this.loadingPercent;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setMethod(String s) {
		method = s;
	}

	public final String getUrl() {
		return url;
	}

	/**
	 * Queues a request to be sent to the server.
	 * 
	 * @param context
	 *            Contains the object to forward to the server.
	 */
	public final synchronized void addRequest(final GameContext context) {
		pendingRequests.addElement(context);
	}

	public synchronized void addRequests(GameContext[] gc) {
		for (int i = 0; i < gc.length; i++)
			pendingRequests.addElement(gc[i]);
	}

	/**
	 * Copies and empties under the client lock, so a request added at the same time goes into the
	 * next batch and is not lost. An empty queue yields a zero-length array.
	 */
	protected synchronized GameContext[] drainRequests() {
		GameContext[] out = new GameContext[pendingRequests.size()];
		pendingRequests.copyInto(out);
		pendingRequests.removeAllElements();
		return out;
	}

	private final synchronized void addSignal(final int signal) {
		pendingSignals.addElement(new Integer(signal));
	}

	/**
	 * Returns the queued signals in the order they were added and empties the queue.
	 */
	protected final synchronized Integer[] drainSignals() {
		Integer[] out = null;
		synchronized (this) {
			out = new Integer[pendingSignals.size()];
			pendingSignals.copyInto(out);
			pendingSignals.removeAllElements();
		}
		return out;
	}

	/**
	 * Opens the connection supporting this client. This operation may block.
	 */
	protected synchronized void openConnection() {
		loadingPercent = 20;
		try {
			String connectionUrl = this.url;
			if ("GET".equals(method)) {
				// If it is a get, insert the first param with the ? marker;
				// this should be in case the server requires this style.
				connectionUrl += "?";
				// Each request's encoded string is appended straight after the "?" with nothing
				// between them. currentRequests must be set first; the send thread does this
				// before opening.
				for (int i = 0; i < currentRequests.length; i++) {
					connectionUrl += GameContext.encode(currentRequests[i]
							.toString());
				}
				System.out.println("httpConnection GET URL("
						+ currentRequests.length + "): " + connectionUrl);
			}

			// On failure connection stays null, so the following send returns false and the
			// attempt counts as a retry.
			this.connection = (HttpConnection) Connector.open(connectionUrl,
					Connector.READ_WRITE, true);

		} catch (final IOException ioEx) {
			ioEx.printStackTrace();
			// Error codes are category + step base * 10 + detail digit. Categories are 500 for
			// I/O, 200 for argument, 300 for security and 600 for anything else. An IOException
			// here gives 500 + 10 + 1 = 511.
			setError(500 + connectErrorBase * 10 + 1);
		} catch (final IllegalArgumentException iaEx) {
			setError(200 + connectErrorBase * 10 + 2);
		} catch (final SecurityException sEx) {
			setError(300 + connectErrorBase * 10 + 3);
		} catch (final Exception ex) {
			setError(600 + connectErrorBase * 10 + 1);
		}

	}

	protected synchronized HttpConnection getConnection() {
		return this.connection;
	}

	/**
	 * Each close has its own try, so one failing close does not leave the others open. A field is
	 * nulled only when its close succeeds, and setError keeps only the last failure.
	 */
	protected synchronized void closeStreams() {
		loadingPercent = 90;
		try {
			if (dis != null) {
				dis.close();
				dis = null;
			}
		} catch (IOException ex) {
			setError(500 + closeErrorBase * 10 + 1);
		}
		try {
			if (dos != null) {
				dos.close();
				dos = null;
			}
		} catch (IOException ex) {
			setError(500 + closeErrorBase * 10 + 2);
		}

		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (final IOException ex) {
			setError(500 + closeErrorBase * 10 + 3);
		}
		loadingPercent = 100;
	}

	/**
	 * @return The responses from the server.
	 */
	public synchronized GameContext[] drainResponses() {
		final GameContext[] out = new GameContext[responses.size()];
		responses.copyInto(out);
		responses.removeAllElements();
		if (out.length > 0) {
			log("Flush-" + out.length);
		}
		return out;
	}

	public int getPollDelay() {
		return pollDelay;
	}

	public int getState() {
		return state;
	}

	protected void setState(int state) {
		this.state = state;
		if (state != STATE_RUNNING) {
			// Only log non-busy events.
			log("(" + state + ")");
		}
	}

	/**
	 * Only the latest code is kept; notifyError reports it once the retries run out.
	 */
	private void setError(int code) {
		this.errorCode = code;
	}

	final void notifyError() {
		if (listener != null) {
			listener.sendKey(errorCode);
		}
	}

	protected void log(String s) {
		if (listener != null) {
			listener.sendCommand(s);
		}
	}

	protected final boolean receive() {
		return receiveFrom(this.connection);
	}

	/**
	 * loadingPercent moves to 70 whether or not the read succeeded.
	 */
	protected final boolean receiveFrom(final HttpConnection hc) {
		final boolean out = readResponse(hc);
		loadingPercent = 70;
		return out;
	}

	protected final boolean sendRequests() {
		return sendRequest(this.connection, drainRequests());
	}

	protected final boolean sendRequest(final HttpConnection hc,
			final GameContext[] gc) {
		final boolean out = writeRequest(hc, gc);
		loadingPercent = 40;
		return out;
	}

	/**
	 * Reads the response.
	 */
	private final boolean readResponse(final HttpConnection hc) {
		int stage = 0;
		try {
			if (hc == null) {
				return false;
			}
			// Connection opened, ensure we are OK.
			final int responseCode = hc.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK) {
				stage = 10;
				throw new IOException("HTTP response code: " + responseCode);
			} else {
				stage = 1;
				final String session = extractSessionCookie(hc);
				// The stored cookie is replaced only when the response carries a new JSESSIONID;
				// otherwise the previous one is kept.
				if (session != null) {
					cookie = session;
				}
				stage = 2;
				dis = new DataInputStream(hc.openInputStream());
				stage = 3;
				// Cleared before reading so that a failed read leaves null rather than the
				// previous batch.
				receivedPayloads = null;
				receivedPayloads = GameContext.readAll(dis);

				for (int i = 0; i < receivedPayloads.length; i++) {
					log("E<" + receivedPayloads[i].getId());
				}

			}
		} catch (final IOException ioEx) {
			ioEx.printStackTrace();
			setError(500 + readErrorBase * 10 + 1 + stage * 1000);
			// Only the I/O path closes the streams here; the other failures leave them for the
			// closeStreams call in the send loop.
			closeStreams();
			return false;
		} catch (final IllegalArgumentException iaEx) {
			setError(200 + readErrorBase * 10 + 1 + stage * 1000);
			return false;
		} catch (final SecurityException sEx) {
			setError(300 + readErrorBase * 10 + 1 + stage * 1000);
			return false;
		} catch (final Exception ex) {
			setError(600 + readErrorBase * 10 + 1 + stage * 1000);
			log("ERR:" + ex.toString());
			return false;
		}

		stage = 4;

		stage = 5;

		return true;
	}

	/**
	 * Sends an HTTP request to the destination URL.
	 */
	private final boolean writeRequest(final HttpConnection hc,
			final GameContext[] gc) {
		int stage = 0;
		try {
			if (gc.length == 0) {
				return false;
			}
			if (hc == null) {
				return false;
			}
			// Request properties must be set before the output stream is opened, while the
			// connection is still in setup.
			hc.setRequestMethod(method);
			hc.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			hc.setRequestProperty("Content-Language", "en-US");
			hc.setRequestProperty("Cache-Control", "no-cache");
			hc.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// Inject any supplemental headers in this context.
			if (headerNames != null) {
				// headerNames and headerValues are parallel; addHeader always appends to both, so
				// index i pairs a name with its value.
				for (int i = 0; i < headerNames.size(); i++) {
					hc.setRequestProperty(headerNames.elementAt(i).toString(),
							headerValues.elementAt(i).toString());
				}
			}

			// If a cookie is present, set it on the connection.
			if (cookie != null) {
				hc.setRequestProperty("Cookie", cookie);
			}

			// GET has no body; the request goes out when receive asks for the response code.
			if ("GET".equals(method)) {
				// If the method is get, query string already encoded and
				// attached to URL.
				return true;
			}

			stage = 2;
			dos = new DataOutputStream(hc.openOutputStream());
			stage = 3;
			for (int i = 0; i < gc.length; i++) {
				log("E>" + gc[i].getId());
			}
			GameContext.writeAll(dos, gc);
			stage = 4;
		} catch (final EOFException eofEx) {
			eofEx.printStackTrace();
			setError(500 + sendErrorBase * 10 + 1 + stage * 1000);
			return false;
		} catch (final IOException ioEx) {
			ioEx.printStackTrace();
			setError(500 + sendErrorBase * 10 + 2 + stage * 1000);
			return false;
		} catch (final IllegalArgumentException iaEx) {
			setError(200 + sendErrorBase * 10 + 3 + stage * 1000);
			return false;
		} catch (final SecurityException sEx) {
			setError(300 + sendErrorBase * 10 + 4 + stage * 1000);
			return false;
		}
		return true;
	}

	/*
	 * -------------------------------------------------------------------------
	 * ------------ THREAD OPERATIONS
	 * -------------------------------------------------------
	 * ---------------------
	 */

	public void setPollDelay(int delay) {
		pollDelay = delay;
	}

	/** Launches the thread. If already running, this is NOP. */
	public void start() {
		// Checked and set under the client lock so two concurrent start calls launch only one
		// thread.
		synchronized (this) {
			if (state == STATE_RUNNING) {
				return;
			}
			setState(STATE_RUNNING);
		}
		Thread t = new Thread() {
			public final void run() {
				while (state == STATE_RUNNING) {

					// Process the first pending control signal.
					synchronized (this) {
						Integer[] signals = drainSignals();
						if (signals.length > 0) {
							switch (signals[0].intValue()) {
							case 1:
								state = STATE_IDLE;
								continue;
							default:
								throw new IllegalArgumentException();
							}
						}
					}

					if (pendingRequests.size() != 0) {

						// The batch is taken once, and every retry resends these same requests;
						// requests queued meanwhile wait for the next batch.
						currentRequests = drainRequests();
						log("===START===");
						int tryCnt = 1;
						while (tryCnt <= maxRetries) {
							log("TO-"
									+ String.valueOf(System
											.currentTimeMillis() / 100 % 1000));
							boolean retry = true;

							if (!keepAlive) {
								// Close if we are not to keep alive.
								closeStreams();
							}

							openConnection();
							log("TS-"
									+ String.valueOf(System
											.currentTimeMillis() / 100 % 1000));
							if (sendRequest(connection, currentRequests)) {
								log("TR-"
										+ String.valueOf(System
												.currentTimeMillis() / 100 % 1000));
								if (receive()) {
									retry = false;

									if (receivedPayloads != null) {
										for (int i = 0; i < receivedPayloads.length; i++) {
											// Taken under the client lock because drainResponses
											// runs on other threads.
											synchronized (HttpClient.this) {
												responses
														.addElement(receivedPayloads[i]);
											}
										}
									}

									try {
										String clen = connection
												.getHeaderField("Content-length");
										log("CLEN:" + clen);
									} catch (IOException e) {
									}
								} else {
									log("RetryB(" + tryCnt + ")");
								}
							} else {
								log("RetryC(" + tryCnt + ")");
							}

							if (keepAlive) {
								// On keep-alive, close only after the exchange.
								closeStreams();
							}

							log("TC-"
									+ String.valueOf(System
											.currentTimeMillis() / 100 % 1000));
							if (retry == false) {
								break;
							} else {
								// The listener is told only after the last attempt fails, with the
								// code from the last failing step.
								if (tryCnt >= maxRetries) {
									log("No More RetryB");
									notifyError();
								}
							}
							tryCnt++;

						}
						log("===END-(" + responses.size() + ")===");
						currentRequests = null;
						receivedPayloads = null;
					}

					try {
						// The delay also follows a finished batch, so a newly queued request can
						// wait up to pollDelay before it is sent.
						Thread.sleep(getPollDelay());
					} catch (final InterruptedException e) {
					}
				}
			}
		};
		t.start();
	}

	/** Stops the thread. */
	public synchronized void stop() {
		if (state == STATE_IDLE) {
			return;
		}
		addSignal(1);
	}

	/**
	 * Retrieves the cookie of the form JSESSIONID=... provided on the
	 * connection using the Set-Cookie header.
	 * 
	 * @param hc
	 *            The connection containing the set-cookie header.
	 * @return The value of the string headerKey for the
	 *         HttpConnection.Set-Cookie (minus all but the JSESSIONID=...
	 *         attribute).
	 */
	public String extractSessionCookie(final HttpConnection hc)
			throws IOException {
		// Walks header indices until getHeaderFieldKey returns null and matches the name
		// case-insensitively. Each ;-separated piece of every Set-Cookie value is tested. For
		// "a=1; JSESSIONID=x; Path=/" this returns "JSESSIONID=x".
		for (int i = 0;;) {
			final String headerKey = hc.getHeaderFieldKey(i);
			if (headerKey == null)
				break;
			if (headerKey.toLowerCase().equals("set-cookie")) {
				String headerValue = hc.getHeaderField(i);
				while (headerValue != null) {
					final String[] attribute = Utils.splitOnce(headerValue,
							';');
					if (attribute[0].startsWith("JSESSIONID=")) {
						return attribute[0];
					}
					// splitOnce leaves the remainder null when no ';' is left, which ends this
					// loop.
					headerValue = attribute[1]; // Consume from the remainder of
												// the string.
				}
			}
			i++;
		}
		return null;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(final String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Names and values are appended together, which keeps the two vectors the same length.
	 */
	public void addHeader(final String key, final String value) {
		if (this.headerNames == null) {
			this.headerNames = new Vector();
		}
		if (this.headerValues == null) {
			this.headerValues = new Vector();
		}
		this.headerNames.addElement(key);
		this.headerValues.addElement(value);
	}

	public void setListener(GameMidlet midlet) {
		this.listener = midlet;
	}

	public synchronized boolean hasPending() {
		synchronized (pendingRequests) {
			return !pendingRequests.isEmpty();
		}
	}

}
