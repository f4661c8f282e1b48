package com.obleno.sdk.podcast;

import android.content.Context;

import com.obleno.sdk.TrackingQueueSettings;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hands tracking requests to one background worker, which keeps them in TrackingQueueStore and
 * sends them with retries.
 */
public final class TrackingQueue {

    // Background loop that sends queued impressions and retries failed ones with exponential backoff
    final class Worker implements Runnable {

        volatile long backoffNanos;

        volatile long nextAttemptNanos;

        volatile int queueSize;

        private Worker() {
        }

		@Override
		public final void run() {
			nextAttemptNanos = System.nanoTime();
			backoffNanos = 0;
			// Hosts already tried this pass; only consulted once the backoff is long.
			Map hasRequestedForHost = new HashMap();

			Iterator<TrackingRequest> queueIterator = null;
			// Counter read fresh from TrackingQueueStore.size() before the loop; it is refreshed after every add or
			// removal so it tracks the queue size.
			queueSize = TrackingQueueStore.size();
			while (true) {
				// The iterator is rebuilt once a pass over the queue ends, and the per-host send
				// marks reset with it, so each pass may try each host once.
				if (queueIterator == null || !queueIterator.hasNext()) {
					queueIterator = TrackingQueueStore.iterator();
					hasRequestedForHost.clear();
				}

				List<TrackingRequest> requestBatch;
				// The pending list is taken and cleared under the lock, so add() starts a fresh
				// list next time.
				synchronized (TrackingQueue.this) {
					if (TrackingQueue.this.newRequests != null && !TrackingQueue.this.newRequests.isEmpty()) {
						requestBatch = TrackingQueue.this.newRequests;
						TrackingQueue.this.newRequests = null;
					} else {
						requestBatch = null;
					}

					// Sleep only when no new batch arrived and either the queue is drained or the
					// backoff deadline in nextAttemptNanos has not passed yet.
					if (requestBatch == null && (!queueIterator.hasNext() || System.nanoTime() < nextAttemptNanos)) {
						// nothing queued waits until notified, otherwise until the next attempt is due
						long sleepMillis =
								!queueIterator.hasNext()
										? 0
										: (nextAttemptNanos - System.nanoTime()) / 1000000;
						// A wait of 0 would block until notified, so a due-but-sub-millisecond
						// retry is rounded up to 1ms to stay timed.
						if (queueIterator.hasNext() && sleepMillis == 0) {
							// in case the delta to the next attempt is so small that the
							// conversion to millis results in zero
							sleepMillis = 1;
						}

						Logger.log(
								LoggingBehavior.INFORMATIONAL,
								"SafeReporting",
								String.format(Locale.ROOT, "Sleeping for %dms", sleepMillis));

						try {
							synchronized (TrackingQueue.this) {
								// wait releases the monitor, so add() can append and notify during
								// the sleep.
								TrackingQueue.this.wait(sleepMillis);
							}
						} catch (InterruptedException ie) {
							// ignore
						}
						// Restart the loop so a batch added during the wait is picked up before
						// any send.
						continue;
					}
				}

				if (requestBatch != null) {
					TrackingQueueStore.addAll(requestBatch);
					queueSize = TrackingQueueStore.size();
					// The old iterator may be stale after TrackingQueueStore.addAll(requestBatch) changes
					// the queue, so a new one is taken.
					queueIterator = TrackingQueueStore.iterator();    // update if queue has changed
				}

				// hasNext is true here: a fresh batch is never empty, and otherwise the sleep
				// branch was skipped only with entries left.
				TrackingRequest request = queueIterator.next();

				// An entry with no timestamp starts its age now, so it is not discarded on first
				// sight.
				if (request.firstSeen == null) {
					request.firstSeen = new Date();
				}
				// Age in whole hours, truncated; with maxAgeHours at 24, an entry 23h59m old is kept
				// and one 24h old is dropped.
				boolean discard =
						(System.currentTimeMillis() - request.firstSeen.getTime()) / (60 * 60 * 1000)
								>= TrackingQueueSettings.getInstance().maxAgeHours;

				boolean send = true;
				if (discard) {
					// The expired entry leaves the queue, and the file is rewritten at once.
					queueIterator.remove();
					queueSize = TrackingQueueStore.size();
				} else {
					// Once backoff has reached perHostBackoffMs (held here in ns), only one request
					// per host is tried per pass.
					if (backoffNanos >= TrackingQueueSettings.getInstance().perHostBackoffMs * 1000000L) {
						String host = request.url.getHost();
						Boolean requestForHost = (Boolean) hasRequestedForHost.get(host);
						if (Boolean.TRUE.equals(requestForHost)) {
							// A host already tried this pass is skipped, but its entry stays for
							// the next pass.
							send = false;
						}
						hasRequestedForHost.put(host, Boolean.TRUE);
					}

					if (send) {
						// A failed send leaves the entry queued for a later pass.
						boolean result = TrackingQueue.send(request);
						if (result) {
							queueIterator.remove();
							queueSize = TrackingQueueStore.size();
							// Any success resets the backoff so the next failure starts again at
							// one second.
							backoffNanos = 0;
						} else {
							// Backoff runs 1s, 2s, 4s… in nanoseconds and is capped at maxBackoffMs;
							// e.g. 60000 stops at 60s.
							if (backoffNanos == 0) {
								backoffNanos = 1000000000L;
							} else {
								backoffNanos *= 2;
								if (backoffNanos > TrackingQueueSettings.getInstance().maxBackoffMs * 1000000L) {
									backoffNanos = TrackingQueueSettings.getInstance().maxBackoffMs * 1000000L;
								}
							}
							// Sets the earliest next attempt; without a new batch, the loop sleeps
							// until then.
							nextAttemptNanos = System.nanoTime() + backoffNanos;
						}
					}
				}
			}
		}
	}

	List<TrackingRequest> newRequests;

	private Worker worker = new Worker();

	public TrackingQueue(Context context) {
		// Saved requests are loaded before the worker starts, so its first pass includes them.
		TrackingQueueStore.load(context);

		// The worker's loop has no exit, so this thread keeps running once started.
		Thread t = new Thread(this.worker);
		t.start();
	}

	/**
	 * Returns true only for HTTP 200; other codes, including other 2xx, and IOExceptions count as
	 * failures to retry.
	 */
	static boolean send(TrackingRequest impression) {
		boolean ret = false;

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) impression.url.openConnection();
			connection.setConnectTimeout(TrackingQueueSettings.getInstance().requestTimeoutMs);
			connection.setReadTimeout(TrackingQueueSettings.getInstance().requestTimeoutMs);
			// Redirects are followed, so the 200 may come from the redirect target;
			// HttpURLConnection doesn't follow a change between http and https.
			connection.setInstanceFollowRedirects(true);
			connection.connect();

			int responseCode = connection.getResponseCode();

			if (responseCode == 200) {
				ret = true;
			} else {
				Logger.log(
						LoggingBehavior.ERRORS,
						"SafeReporting",
						String.format(
								Locale.ROOT,
								"Impression request failed: got HTTP %d",
								connection.getResponseCode()));
			}
		} catch (IOException ie) {
			Logger.log(
					LoggingBehavior.ERRORS,
					"SafeReporting",
					String.format(
							Locale.ROOT, "Could not send impression request: %s", ie.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return ret;
	}

	/**
	 * Appends under the lock and wakes the worker; the worker swaps out the whole list, so callers
	 * must not keep the list.
	 */
	public final synchronized void add(TrackingRequest impression) {
		if (newRequests == null) {
			newRequests = new ArrayList();
		}
		newRequests.add(impression);
		// notifyAll ends either kind of worker wait, so the new batch is taken right away.
		notifyAll();
	}
}
