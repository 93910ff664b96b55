/*
 * Resumes stopped download batches after a delay, up to each batch's own maximum retry count.
 * scheduleRestart seeds a per-batch countdown from getMaxNumRetries and submits a task to a
 * three-thread pool while the countdown is positive. The task waits two seconds, rechecks the
 * batch, decrements the countdown and calls resumeDownloads. Batches that finish, complete or run
 * out of retries are dropped from the map.
 */
package org.telnevo.app.ui.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.app.objects.WFDownloadBatch;

/**
 * This allows auto-restart using delays.
 */
public class BatchRestartHandler {
	private static final Logger LOGGER = Logger.getLogger(BatchRestartHandler.class.getName());

	private final Map<WFDownloadBatch, AtomicInteger> batchRetries = new ConcurrentHashMap<>();
	private final int maxRetries = 3;
	private final ExecutorService executor = Executors.newFixedThreadPool(maxRetries);

	public BatchRestartHandler() {
	}

	public void scheduleRestart(WFDownloadBatch batch) {
		if (batch.isRunning() || batch.isPaused()) {
			return;
		}

		int retries = batch.getMaxNumRetries();
		if (retries == 0 || batch.isFinished() || batch.isCompleted()) {
			batchRetries.remove(batch);
			return;
		}

		// Seeded only once, so repeated calls share one countdown: 3 retries allows three resumes,
		// and the next call after that removes the entry.
		if (!batchRetries.containsKey(batch)) {
			batchRetries.put(batch, new AtomicInteger(retries));
		}

		AtomicInteger remaining = batchRetries.get(batch);
		if (remaining != null && remaining.get() > 0) {
			LOGGER.log(Level.INFO, "Submitting {0} for auto-restart operation", batch.getBatchName());
			executor.submit(createRestartTask(batch));
		} else if (remaining != null && remaining.get() <= 0) {
			batchRetries.remove(batch);
		}
	}

	private Runnable createRestartTask(WFDownloadBatch batch) {
		return () -> {
			try {
				TimeUnit.SECONDS.sleep(2);
				if (batch.isFinished() || batch.isPaused()) {
					return;
				}

				if (batch.isRunning()) {
					return;
				}

				AtomicInteger remaining = batchRetries.get(batch);
				// The countdown is decremented and the batch resumed only if its entry is still in
				// the map.
				if (remaining != null) {
					remaining.decrementAndGet();
					LOGGER.log(Level.INFO, "about to auto-restart {0}", batch.getBatchName());
					batch.resumeDownloads();
					LOGGER.log(Level.INFO, "Auto-restarted {0}", batch.getBatchName());
				}
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "Batch restart action was interrupted", e);
			}
		};
	}
}
