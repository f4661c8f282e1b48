package com.obleno.sdk.podcast;

import android.content.Context;

import com.obleno.sdk.b_2;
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

public final class e {

    // Background loop that sends queued impressions and retries failed ones with exponential backoff
    final class a implements Runnable {

        volatile long b_3;

        volatile long a;

        volatile int c;

        private a() {
        }

		@Override
		public final void run() {
			a = System.nanoTime();
			b_3 = 0;
			Map hasRequestedForHost = new HashMap();

			Iterator<c> queueIterator = null;
			// Counter read fresh from b.a() before the loop; it is refreshed after every add or
			// removal so it tracks the queue size.
			c = b.a();
			while (true) {
				// The iterator is rebuilt once a pass over the queue ends, and the per-host send
				// marks reset with it, so each pass may try each host once.
				if (queueIterator == null || !queueIterator.hasNext()) {
					queueIterator = b.b();
					hasRequestedForHost.clear();
				}

				List<c> requestBatch;
				synchronized (e.this) {
					if (e.this.a != null && !e.this.a.isEmpty()) {
						requestBatch = e.this.a;
						e.this.a = null;
					} else {
						requestBatch = null;
					}

					// Sleep only when no new batch arrived and either the queue is drained or the
					// backoff deadline in a has not passed yet.
					if (requestBatch == null && (!queueIterator.hasNext() || System.nanoTime() < a)) {
						// nothing queued waits until notified, otherwise until the next attempt is due
						long sleepMillis =
								!queueIterator.hasNext()
										? 0
										: (a - System.nanoTime()) / 1000000;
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
							synchronized (e.this) {
								e.this.wait(sleepMillis);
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
					b.a(requestBatch);
					c = b.a();
					// The old iterator may be stale after b.a(requestBatch) changes the queue, so
					// a new one is taken.
					queueIterator = b.b();    // update if queue has changed
				}

				c request = queueIterator.next();

				// An entry with no timestamp starts its age now, so it is not discarded on first
				// sight.
				if (request.b == null) {
					request.b = new Date();
				}
				// Age in whole hours, truncated; with b_2.a().l at 24, an entry 23h59m old is kept
				// and one 24h old is dropped.
				boolean discard =
						(System.currentTimeMillis() - request.b.getTime()) / (60 * 60 * 1000)
								>= b_2.a().l;

				boolean send = true;
				if (discard) {
					queueIterator.remove();
					c = b.a();
				} else {
					// Once backoff has reached b_2.a().i ms (held here in ns), only one request
					// per host is tried per pass.
					if (b_3 >= b_2.a().i * 1000000L) {
						String host = request.a.getHost();
						Boolean requestForHost = (Boolean) hasRequestedForHost.get(host);
						if (Boolean.TRUE.equals(requestForHost)) {
							send = false;
						}
						hasRequestedForHost.put(host, Boolean.TRUE);
					}

					if (send) {
						boolean result = e.b(request);
						if (result) {
							queueIterator.remove();
							c = b.a();
							// Any success resets the backoff so the next failure starts again at
							// one second.
							b_3 = 0;
						} else {
							// Backoff runs 1s, 2s, 4s… in nanoseconds and is capped at b_2.a().j
							// ms; e.g. j=60000 stops at 60s.
							if (b_3 == 0) {
								b_3 = 1000000000L;
							} else {
								b_3 *= 2;
								if (b_3 > b_2.a().j * 1000000L) {
									b_3 = b_2.a().j * 1000000L;
								}
							}
							a = System.nanoTime() + b_3;
						}
					}
				}
			}
		}
	}

	List<c> a;

	private a b_3 = new a();

	public e(Context context) {
		b.a(context);

		Thread t = new Thread(this.b_3);
		t.start();
	}

	/**
	 * Returns true only for HTTP 200; other codes, including other 2xx, and IOExceptions count as
	 * failures to retry.
	 */
	static boolean b(c impression) {
		boolean ret = false;

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) impression.a.openConnection();
			connection.setConnectTimeout(b_2.a().h);
			connection.setReadTimeout(b_2.a().h);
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
	public final synchronized void a(c impression) {
		if (a == null) {
			a = new ArrayList();
		}
		a.add(impression);
		notifyAll();
	}
}
