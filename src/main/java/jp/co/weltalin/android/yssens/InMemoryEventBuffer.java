/*
 * Keeps events in an insertion-ordered LinkedHashMap keyed by rising ints, filled through persist
 * by the base class's worker thread. prepareToFlush copies up to 40 of the oldest entries into a
 * JSON array along with their keys, and delete removes those keys after sending. trim drops the
 * oldest entries beyond maxSize. Map access is synchronized on this. An exception in a map
 * operation calls cleanup, which stops the worker and nulls the map, after which the methods skip
 * their work or report not available.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/* package */class InMemoryEventBuffer extends EventBuffer {
	/**
	 * Clamped to the range below.
	 * 
	 * <pre>
	 * 5&lt;=maxSize&lt;=256
	 * </pre>
	 */
	private int maxSize = 256;

	public InMemoryEventBuffer(int maxSize) {
		super();
		try {
			this.maxSize = maxSize;

			// For example, 3 becomes 5, 1000 becomes 256, and 100 stays as it is.
			if (this.maxSize < 5) {
				this.maxSize = 5;
			} else if (this.maxSize > 256) {
				this.maxSize = 256;
			}
			synchronized (this) {
				// The map is created before startQueueThread, so the worker's first persist finds
				// it set.
				entries = new LinkedHashMap<Integer, Event>(this.maxSize);
				nextKey = 0;
			}
			super.running = true;
			super.startQueueThread();
		} catch (Exception e) {
			cleanup();
			super.running = false;
			SdkUtils.logException("YSSensInMemoryEventBuffer", e);
		}
	}

	@Override
	public void cleanup() {
		try {
			super.running = false;
			if (super.queue != null) {
				super.queue.clear();
			}

			// The queue is cleared first so that this DUMMY event is the next one taken; it wakes
			// the worker from its poll so it rechecks running and exits.
			Event dummyEvent = new Event();
			dummyEvent.init(Event.EventType.DUMMY, 0, null, null, null);
			enqueue(dummyEvent);

			synchronized (this) {
				entries = null;
				nextKey = 0;
			}
		} catch (Exception e) {
			SdkUtils.logException("YSSensInMemoryEventBuffer.cleanup", e);
		}
	}

	@Override
	public void delete(ArrayList<Integer> sendList) {
		try {
			synchronized (this) {
				for (Integer i : sendList) {
					entries.remove(i);
				}
			}
		} catch (Exception e) {
			cleanup();
			flush();
			SdkUtils.logException("YSSensInMemoryEventBuffer.delete", e);
		}
	}

	@Override
	public void enqueue(Event ev) {
		if (super.queue != null && ev != null) {
			super.queue.offer(ev);
		}
	}

	@Override
	public void prepareToFlush(JSONArray eventJson,
			ArrayList<Integer> sendList, int eventLimit) {
		try {
			if (entries == null || eventJson == null || sendList == null) {
				// With no map or no output containers there is nothing to send, so the pending
				// flag is cleared.
				super.hasPending = false;
			} else {
				synchronized (this) {
					/* set target id */
					Iterator<Map.Entry<Integer, Event>> it = entries.entrySet()
							.iterator();
					int i = 0;
					while (it.hasNext()) {
						Map.Entry<Integer, Event> entry = it.next();
						/* set JSON */
						eventJson.put(entry.getValue().toJson());
						/* set id to be deleted */
						sendList.add(entry.getKey());

						i++;
						// At most 40 events are taken per call, whatever maxSize is; the rest wait
						// for a later flush.
						if (i >= 40) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			cleanup();
			flush();
			SdkUtils.logException("YSSensInMemoryEventBuffer.prepareToFlush", e);
		}
	}

	@Override
	public void trim() {
		try {
			synchronized (this) {
				if (entries != null) {
					int origSize = entries.size();
					// For example, maxSize 5 with 8 entries gives an excess of 3, so the first
					// three keys in iteration order, the oldest, are removed.
					int excess = origSize - maxSize;
					if (excess > 0) {
						/* remove front queue data */
						Iterator<Integer> it = entries.keySet().iterator();
						int i = 0;
						while (it.hasNext() && i < excess) {
							it.next();
							it.remove();
							i++;
						}
					}
				}
			}
		} catch (Exception e) {
			cleanup();
			flush();
			SdkUtils.logException("YSSensInMemoryEventBuffer.trim", e);
		}
	}

	@Override
	public void persist(Event ev) {
		try {
			synchronized (this) {
				if (entries != null && ev != null) {
					// Pre-increment makes keys start at 1 and rise, so iteration order matches key
					// order.
					entries.put(++nextKey, ev);
					super.hasPending = true;
				}
			}
		} catch (Exception e) {
			cleanup();
			flush();
			SdkUtils.logException("YSSensInMemoryEventBuffer.persist", e);
		}
	}

	@Override
	public boolean isFull() {
		// Full means the size has reached maxSize; a null map counts as not full.
		return (entries == null || entries.size() < maxSize) ? false : true;
	}

	@Override
	public boolean isAvailable() {
		return (entries != null);
	}

	@Override
	public void flush() {
		// Only clears SensCore's strategy and sends nothing itself.
		super.settings.clearStrategy();
	}

	/**
	 * Store requests, key is unique and numbers are ascending order.
	 */
	private LinkedHashMap<Integer, Event> entries;

	/**
	 * This is key of LinkedHashMap. Number must be ascending order.
	 */
	private int nextKey;
}
