package com.zalraria.ble.legacy;

import com.zalraria.ble.legacy.poll.PollAverage;
import com.zalraria.ble.legacy.poll.PollMedian;

// indexes i and timestamps t in 2 own series
// use for calculating the offset between indexes
public class IndexDifferenceCalculator {

	// ready for next i ? used to skip additions for Refs other than REF_2
	private boolean used1 = true;

	private Long last_delta_t;
	private Long last_delta_i;

	// for new samples from REF_1
	private Long last_t;
	private Long last_i;

	private PollAverage delta_t; // this can help to identify "time jumps" in real-time

	private PollAverage delta_i; // delta in index between consecutive REF_1 samples
	private PollAverage delta_I; // this can help to identify "index jumps" in real-time, even if expected index values are available in each stream -- calculated only to be able to log it
	private PollAverage delta_T; // time between the last REF_1 sample and the REF_2 sample
	
	private PollMedian results; // pollsizes used must be equal

	public IndexDifferenceCalculator(int pollSize) {
		results = new PollMedian(pollSize);
		delta_t = new PollAverage(pollSize);
		delta_i = new PollAverage(pollSize);
		delta_T = new PollAverage(pollSize);
		delta_I = new PollAverage(pollSize);
	}

	/**
	 * last_delta_t and last_delta_i are kept, but used1 = true blocks their reuse until two new
	 * ref 1 samples arrive.
	 */
	public void reset(int pollDiscard) {
		resetPolls(pollDiscard);

		last_t = null;
		last_i = null;
		used1 = true;
	}
	public void resetPolls(int pollDiscard) {
		results.reset(pollDiscard);
		delta_t.reset(pollDiscard);
		delta_i.reset(pollDiscard);
		delta_I.reset(pollDiscard);
		delta_T.reset(pollDiscard);
	}

	// ################## diff calculators

	public void addIndex(int ref, long t, long i) {
		switch (ref) {
		case 1:
			addIndex1(t, i);
			break;
		case 2:
			// triggered also when disabled, but that's ok
			addIndex2(t, i);
			break;
		}
	}
	/**
	 * Uses wall-clock time instead of a caller timestamp.
	 */
	public void onIndex(int ref, long i) {
		long t = System.currentTimeMillis();
		switch (ref) {
		case 1:
			addIndex1(t, i);
			break;
		case 2:
			// triggered also when disabled, but that's ok
			addIndex2(t, i);
			break;
		}
	}

	/**
	 * The first ref 1 after a reset only stores last_t and last_i. A second one is needed before
	 * ref 2 can produce a result.
	 */
	public void addIndex1(Long time_i1, Long index_1) {
		// mark as used so that next 2 can properly process
		if (last_t != null) {
			last_delta_t = time_i1 - last_t;
			last_delta_i = index_1 - last_i;

			used1 = false;
		}

		last_t = time_i1;
		last_i = index_1;
	}
	public void addIndex2(Long time_i2, Long index_2){

		// skip if either not initialized or already used
		if (!used1) {
			used1 = true;

			delta_t.addValue(last_delta_t);
			delta_i.addValue(last_delta_i);
			delta_T.addValue(time_i2 - last_t);
			delta_I.addValue(index_2 - last_i);

			// A zero interval cannot be divided by, so the raw index difference is used instead,
			// with the sign the main formula gives it.
			if (last_delta_t == 0) {
				// should never happen ...
				results.addValue(Math.round(last_i - index_2));
			}
			else {
				// main formula, based on linear equation checking
				// M * last_delta_t = delta_i
				// M = last_delta_i/last_delta_t
				// dt: diff1 = m*dt -> diff_1 = m*dt - diff_2
				// timing is IMPORTANT for precision!
				Double dt = (double)(time_i2 - last_t);
				Double di = (double)(index_2 - last_i);

				// Example: ref 1 advanced 5 indexes in 100 ms. Ref 2 arrives 40 ms later with the
				// same index as ref 1, so 40 × 5 / 100 - 0 = 2.
				results.addValue(((dt * last_delta_i)/last_delta_t) - di);
			}

		}
	}

	public void onIndex1(Long index_1) {
		addIndex1(System.currentTimeMillis(), index_1);
	}
	public void onIndex2(Long index_2){
		addIndex2(System.currentTimeMillis(), index_2);
	}

	// ################## 

	public boolean isReady() {
		return results.isFull();
	}

	public int getResult() {
		// The median is rounded to the nearest integer.
		return (int) Math.round(results.getResult());
	}

	@Override
	public String toString() {
		return "dt="+delta_t.toString()+" di="+delta_i.toString()+" dT="+delta_T.toString()+" dI="+delta_I.toString()+" r="+results.toString();
	}
}
