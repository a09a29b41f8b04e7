package com.zalraria.ble.legacy;

import android.util.SparseIntArray;

import com.marianhello.logging.LoggerManager;

import org.slf4j.Logger;

public class BleIndexCorrection {

	/**
	 * Discrepancy threshold given to the helper until configure replaces it.
	 */
	private static int defaultAcceptableIndexDiscrepancy = 5;

	/**
	 * Packet-size limit that isLiveData uses while no max meas count is known (0).
	 */
	private int transmissionAutoSendMeasCount      = 20;
	private BleIndexCorrectionHelper helper = new BleIndexCorrectionHelper2(defaultAcceptableIndexDiscrepancy);

	private long lastSymmetryLog = System.currentTimeMillis(); // used to log differences between 1 and 2 every 2s

	/**
	 * Per-ref offsets added to the raw index in correctIndex. Only refs 1 and 2 are used.
	 */
	private SparseIntArray indexOffsets;
	private SparseIntArray maxMeasCounts;

	protected int logId = 0;
	private Logger logger;

	public BleIndexCorrection() {
		this.logger = LoggerManager.getLogger(this.getClass());
		this.logger.info("Creating {}", this.getClass().getSimpleName());

		indexOffsets = new SparseIntArray();
		indexOffsets.put(1, 0);
		indexOffsets.put(2, 0);

		maxMeasCounts = new SparseIntArray();
		maxMeasCounts.put(1, 6);
		maxMeasCounts.put(2, 6);

		helper.onDisconnect(1); // disconnect both by default
		helper.onDisconnect(2); // so that calculating starts only upon reconnect
	}

	public void configure(	
			Integer pollSize,                         // how many measurements will we use to get the final result
			Integer pollDiscard,                      // how many measurements shall we discard before we start using data
			Integer autoSendMeasCount,                // if we see more than X meas in 1 poll while no max meas count is known, don't calculate anything
			Integer acceptableIndexDiscrepancy        // i.e. 2... any higher than 2 will trigger a correction
			) {
		transmissionAutoSendMeasCount = autoSendMeasCount;
		helper.configure(pollSize, pollDiscard, acceptableIndexDiscrepancy);
		logger.debug("Configure: "+pollSize+" "+pollDiscard+" "+autoSendMeasCount+" "+acceptableIndexDiscrepancy);
	}

	public void reset() {
		helper.reset();
	}

	/**
	 * Returns last_i plus the offset as it stood on entry. A correction found in this call applies
	 * only from the next call.
	 */
	public long correctIndex(int ref, long t_1, long last_i, int[] data) {
		// correct offset
		int currentOffset = indexOffsets.get(ref);
		long corrected_i = last_i + currentOffset;
		// reset offsets
		int offset1 = 0;
		int offset2 = 0;

		// log index symmetry every few seconds
		long now = System.currentTimeMillis();
		if (now - lastSymmetryLog > 2000) {
			lastSymmetryLog = now;
			// This is the only place that calls triggerPoll. In BleIndexCorrectionHelper2 it is
			// the only feed of the poll, so readiness depends on calls here more than 2 s apart.
			helper.triggerPoll();
			logger.debug("Index Symmetry T " + helper.getTemporaryIndexSymmetry()+" "+helper.isTemporaryReady()+ " E "+ helper.getIndexSymmetry()+" "+helper.isReady());
		}

		// check for autocorrection
		if (this.isLiveData(ref, corrected_i, data)) {

			// add new index difference
			helper.addIndex(ref, t_1, corrected_i + data.length - 1);

			// manual synchronization for correct communication between threads
			int correction = 0;
			String calc = "";
			boolean offsetAdded = false;
			synchronized(this) {
				// Correct difference in index
				correction = helper.getIndexOffset(ref);
				// Only positive corrections are applied, and they add to the existing offset. The
				// helper is then reset, so another correction needs fresh data.
				if (correction > 0) {
					offsetAdded = true;
					// Calculate index difference
					indexOffsets.put(ref, currentOffset + correction);

					calc = helper.toString();
					helper.reset();
					
					offset1 = indexOffsets.get(1);
					offset2 = indexOffsets.get(2);
				}
			}
			if (offsetAdded) {
				logger.info("Added offset {} to ref{}. Current offsets: {} {}. Diff: {}. Calc: {}", correction, ref, offset1, offset2, offset2-offset1, calc);
			}
		}

		return corrected_i;
	}

	// listen to connection events
	public void onConnect(int ref) {
		helper.onConnect(ref);
	}
	public void onDisconnect(int ref) {
		helper.onDisconnect(ref);
	}

	public void onMaxMeasCountUpdate(int ref, int maxMeasCount) {
		maxMeasCounts.put(ref, maxMeasCount);
	}

	/**
	 * SparseIntArray.get gives 0 for an unset ref, which selects the auto-send limit. Example: max
	 * count 6 accepts packets of up to 5 values.
	 */
	private boolean isLiveData(int ref, long start_i, int[] dataVector) {
        // auto-correct only if we have enough data, otherwise not of interest
		int maxMeasCount = maxMeasCounts.get(ref);
		// if not 0, it means sensor is alive and it is only worth checking if full poll
		if (maxMeasCount > 0) {
			return dataVector.length < maxMeasCount;
		} 
		// if there are few results, then it means sensor not online yet
		else {
			return dataVector.length <= transmissionAutoSendMeasCount;
		}
	}

}
