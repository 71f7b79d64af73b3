/*
 * Runs one background job per instance on its own thread, chosen by mode: HTTP fetches whose
 * outcome is stored in a caller-supplied array or handed to MapController, a polling loop that
 * steps queued AsyncStream objects and closes deferred connections, and calls into HttpException,
 * Props and MenuEntry. The loading modes reset slot 1402 to 0 however they end. Every failure is
 * swallowed, so callers learn of errors only through the values left in the argument array or in
 * SlotStore.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class NetworkTask implements Runnable {
	private int mode;
	private Object argument;
	/**
	 * Started by the constructor, so a task begins running as soon as it is created.
	 */
	public final Thread worker;

	public NetworkTask(int mode) {
		this(mode, null);
	}

	public NetworkTask(int mode, Object argument) {
		// Both fields are set before the thread starts, because run reads them on that thread.
		this.mode = mode;
		this.argument = argument;
		(this.worker = new Thread(this)).start();
	}

	// Runs the task selected by mode on the worker thread
	public final void run() {
		try {
			switch (mode) {
				case 0:
					MenuEntry.start();
					break;
				case 1: {
					// args[0] is the URL; the result goes to args[2]: a ByteBuffer on status 200,
					// boxed 348 for any other status, boxed 349 if opening or reading throws.
					Object[] args = (Object[]) this.argument;
					HttpConnection connection = null;

					try {
						connection = (HttpConnection) Connector.open((String) args[0]);
						MenuEntry.onConnected();
						if (connection.getResponseCode() == 200) {
							ByteBuffer stream;
							MenuEntry.addReceived((stream = new ByteBuffer(connection)).size);
							args[2] = stream;
						} else {
							args[2] = Constants.boxInt(348);
						}
					} catch (Throwable e2) {
						args[2] = Constants.boxInt(349);
					} finally {
						ArrayUtil.close(connection);
					}
					break;
				}
				case 2: {
					// The outcome goes to args[0]: a ByteBuffer on 200, otherwise message 587 for
					// both a bad status and an error.
					Object[] args = (Object[]) this.argument;
					HttpConnection connection = null;

					try {
						connection = (HttpConnection) Connector.open(SlotStore.getString(643));
						MenuEntry.onConnected();
						if (connection.getResponseCode() == 200) {
							ByteBuffer stream;
							args[0] = stream = new ByteBuffer(((InputConnection) connection).openDataInputStream());
							MenuEntry.addReceived(stream.size);
						} else {
							args[0] = Constants.boxInt(587);
						}
					} catch (Throwable e1) {
						args[0] = Constants.boxInt(587);
					} finally {
						ArrayUtil.close(connection);
					}
					break;
				}
				case 3: {
					Vector vector;

					while ((vector = SlotStore.getVector(1241)) != null) {
						int index = 0;
						while (true) {
							AsyncStream task;
							// The lock is held only while fetching an element, so step runs
							// unlocked; size is rechecked each time, so tasks added mid-pass are
							// still stepped.
							synchronized (vector) {
								if (index >= vector.size()) {
									break;
								}

								task = (AsyncStream) vector.elementAt(index);
							}

							task.step();
							++index;
						}

						Vector pending;
						// At most one deferred connection is closed per pass, about every 100 ms;
						// the loop ends once slot 1241 yields null.
						if ((pending = SlotStore.getVector(1242)) != null) {
							synchronized (pending) {
								if (pending.size() > 0) {
									Object first;
									ArrayUtil.close((Connection) (first = pending.elementAt(0)));
									pending.removeElement(first);
								}
							}
						}

						try {
							Thread.sleep(100L);
						} catch (Throwable th1) {
						}
					}
					break;
				}
				case 4:
					HttpException.transfer((Object[]) this.argument);
					break;
				case 5:
					Props.handle((Object[]) this.argument);
					break;
				case 6: {
					Object url = this.argument;
					HttpConnection connection = null;

					try {
						// Unlike modes 1 and 2, onConnected is called only on status 200.
						if ((connection = (HttpConnection) Connector.open((String) url)).getResponseCode() == 200) {
							MenuEntry.onConnected();
						}
					} catch (Throwable th) {
					} finally {
						ArrayUtil.close(connection);
					}
					break;
				}
				case 7: {
					Object item = this.argument;

					try {
						// The item waits a second before being queued on slot 1242, where the mode
						// 3 loop closes it, so it must be a Connection.
						Thread.sleep(1000L);
					} catch (Throwable th) {
					}

					Vector queue;
					if ((queue = SlotStore.getVector(1242)) != null) {
						synchronized (queue) {
							queue.addElement(item);
						}
					}
					break;
				}
				case 8:
					HttpException.flush();
					break;
				case 9: {
					Object url = this.argument;
					HttpConnection connection = null;

					try {
						MenuEntry.beginLoading();
						connection = (HttpConnection) Connector.open((String) url);
						MenuEntry.setProgress(255);
						// Any failure, not only a non-200 status, falls back to loadNoPlaces.
						if (connection.getResponseCode() == 200) {
							ByteBuffer stream;
							MenuEntry.addLoaded((stream = new ByteBuffer(connection)).size);
							MapController.loadPlaces(stream);
						} else {
							MapController.loadNoPlaces();
						}
					} catch (Throwable th) {
						MapController.loadNoPlaces();
					} finally {
						ArrayUtil.close(connection);
						// Cleared in finally so the flag drops even when the fetch fails; modes 10
						// to 12 do the same.
						SlotStore.setInt(1402, 0);
					}
					break;
				}
				case 10: {
					HttpConnection connection = null;

					try {
						MenuEntry.beginLoading();
						connection = (HttpConnection) Connector.open(SlotStore.getString(874));
						MenuEntry.setProgress(255);
						if (connection.getResponseCode() == 200) {
							ByteBuffer stream;
							MenuEntry.addLoaded((stream = new ByteBuffer(connection)).size);
							MapController.loadZones(stream);
						}
					} catch (Throwable th) {
					} finally {
						ArrayUtil.close(connection);
						SlotStore.setInt(1402, 0);
					}
					break;
				}
				case 11: {
					String url = (String) this.argument;
					HttpConnection connection = null;

					try {
						MenuEntry.beginLoading();
						connection = (HttpConnection) Connector.open(url);
						MenuEntry.setProgress(255);
						if (connection.getResponseCode() == 200) {
							// The body is read fully but only its size is used.
							MenuEntry.addLoaded(new ByteBuffer(connection).size);
							MapController.refreshList();
						}
					} catch (Throwable th) {
					} finally {
						ArrayUtil.close(connection);
						SlotStore.setInt(1402, 0);
					}
					break;
				}
				case 12: {
					String url = (String) this.argument;
					HttpConnection connection = null;

					try {
						MenuEntry.beginLoading();
						if ((connection = (HttpConnection) Connector.open(url)).getResponseCode() == 200) {
							ByteBuffer stream;
							// loadZones gets a copy, so the original stream can still be encoded
							// to base64 and stored in slot 231.
							MapController.loadZones((stream = new ByteBuffer(connection)).copy());
							SlotStore.setObject(231, stream.bytesToBase64());
						}
					} catch (Throwable e3) {
					} finally {
						ArrayUtil.close(connection);
						SlotStore.setInt(1402, 0);
					}
					break;
				}
				default:
					break;
			}
		} catch (Throwable e1) {
		}
	}
}
