/*
 * Smooths the calculator's rounded median by adding it to a second poll on each triggerPoll once
 * the calculator is full, and reports that poll's rounded result and fullness as the symmetry and
 * readiness. When all poll values lie within 1 of each other, any discrepancy counts as
 * significant and is returned whole instead of halved.
 */
package com.zalraria.ble.legacy;

import com.zalraria.ble.legacy.poll.PollAverageLowestHighest;

// process increases
// provide measurements, their indexes, and their timestamps to detect time jumps!
public class BleIndexCorrectionHelper2 extends BleIndexCorrectionHelper {

	private PollAverageLowestHighest poll = new PollAverageLowestHighest(50, 0);

	public BleIndexCorrectionHelper2(int acceptableIndexDiscrepancy) {
		super(acceptableIndexDiscrepancy);
	}

	@Override
	public void reset() {
		super.reset();
		poll.reset(0);
	}

	@Override
	public void onDisconnect(int ref) {
		super.onDisconnect(ref);
		// Also empties the smoothing poll, so readiness restarts after a disconnect.
		poll.reset(0);
	}
	
	@Override
	public int getIndexSymmetry() {
		return (int) Math.round(poll.getResult());
	}

	@Override
	public boolean isReady() {
		return poll.isFull();
	}

	@Override
	public void triggerPoll() {
		if (!isTemporaryReady()) return;

		poll.addValue(getTemporaryIndexSymmetry());
	}

	@Override
	protected boolean isDiscrepancySignificant(int discrepancy) {
		return poll.areElementsNoMoreApartThan(1) || super.isDiscrepancySignificant(discrepancy);
	}
	@Override
	protected int processDiff(int diff) {
		return poll.areElementsNoMoreApartThan(1) ? diff : super.processDiff(diff);
	}
}
