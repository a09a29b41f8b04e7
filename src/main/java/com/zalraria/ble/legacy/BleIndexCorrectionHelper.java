/*
 * Turns paired index reports from refs 1 and 2 into a correction offset. addIndex and onIndex feed
 * an IndexDifferenceCalculator, and getIndexOffset reads its result once isReady holds, with the
 * sign flipped for ref 1. While the static disconnectedRefs set, which all instances share, holds
 * any ref, new indexes are ignored. Reconnecting the last ref resets the calculator with
 * pollDiscard.
 */
package com.zalraria.ble.legacy;

import java.util.HashSet;
import java.util.Set;

// process increases
// provide measurements, their indexes, and their timestamps to detect time jumps!
public class BleIndexCorrectionHelper {

	private int pollSize = 20;
	private int pollDiscard = 10;
	protected int acceptableIndexDiscrepancy = 5;

	private double correctionMultiplier = 0.5;

	private IndexDifferenceCalculator calc = new IndexDifferenceCalculator(pollSize);

	private static Set<Integer> disconnectedRefs = new HashSet<Integer>();

	public BleIndexCorrectionHelper(int acceptableIndexDiscrepancy) {
		this.acceptableIndexDiscrepancy = acceptableIndexDiscrepancy;
	}

	public void configure(Integer pollSize, Integer pollDiscard, Integer acceptableIndexDiscrepancy) {
		this.pollSize = pollSize;
		this.pollDiscard = pollDiscard;
		this.acceptableIndexDiscrepancy = acceptableIndexDiscrepancy;
		// Replaces the calculator, dropping all collected differences; a new pollSize takes effect
		// only here.
		this.calc = new IndexDifferenceCalculator(pollSize);
	}

	public void reset() {
		calc.reset(pollDiscard);
	}
	
	public void addIndex(int ref, long t, long i) {
		if (disconnectedRefs.size() > 0) return;

		calc.addIndex(ref, t, i);
	}
	
	public void onIndex(int ref, long i) {
		if (disconnectedRefs.size() > 0) return;

		calc.onIndex(ref, i);
	}

	public void onConnect(int ref) {
		disconnectedRefs.remove(ref);
		// reset indexes once both refs are connected again
		if (disconnectedRefs.size() == 0) {
			reset();
		}
	}

	public void onDisconnect(int ref) {
		disconnectedRefs.add(ref);
		// make calculator forget indexes
		calc.reset(999);
	}

	public boolean shouldCorrectIndex(int ref) {
		return getIndexOffset(ref) != 0;
	}

	/**
	 * E.g. with symmetry 8 and threshold 5, ref 2 gets round(8 * 0.5) = 4 and ref 1 gets 0, since
	 * -8 is not above the threshold.
	 */
	public int getIndexOffset(int ref) {
		if (!isReady()) return 0;

		int indexSymmetry = getIndexSymmetry();

		// if there's a diff then take real "correction number"
		if (ref == 1) {
			indexSymmetry *= -1; // if 1 then fix with -
		}

		return isDiscrepancySignificant(indexSymmetry) ? processDiff(indexSymmetry) : 0;
	}
	public int getTemporaryIndexSymmetry() {
		return calc.getResult();
	}
	public boolean isTemporaryReady() {
		return calc.isReady();
	}
	/**
	 * Identical to the temporary getters here, but subclasses may override this and isReady while
	 * the temporary pair keeps reading the calculator.
	 */
	public int getIndexSymmetry() {
		return calc.getResult();
	}
	public boolean isReady() {
		return calc.isReady();
	}
	protected boolean isDiscrepancySignificant(int discrepancy) {
		return discrepancy > acceptableIndexDiscrepancy;
	}
	protected int processDiff(int diff) {
		return (int) Math.round((double) diff * correctionMultiplier);
	}

	@Override
	public String toString() {
		return calc.toString();
	}
	
	/**
	 * Does nothing here; the subclass samples the calculator.
	 */
	public void triggerPoll() {
	}

}
