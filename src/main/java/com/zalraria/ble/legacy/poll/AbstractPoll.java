/*
 * Keeps a sliding window of the most recent numeric readings and derives a summary value from it
 * on demand, leaving the formula to subclasses. addValue first swallows a set number of warm-up
 * readings, then appends, updates the running sum and evicts the oldest reading once the window
 * exceeds its size, marking the cached result stale. getResult recomputes only when stale: it
 * handles zero and one element itself and hands two or more to recalculateResult. That method must
 * set result, largestLowestDiff and elementsAreAllEqual. The spread queries call getResult first
 * so those fields are current.
 */
package com.zalraria.ble.legacy.poll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractPoll {

    protected List<Double> values = new ArrayList<>();
    protected Double result = 0.0;
    /**
     * Starts true so a fresh poll returns 0.0 from getResult without calculating anything.
     */
    private boolean resultCalculated = true;
    private int size = 10;
    /**
     * Number of upcoming readings that addValue drops without storing; isWarmingUp reports whether
     * any remain.
     */
    private int discardPending = 0;

    protected boolean elementsAreAllEqual = false;
    protected Double largestLowestDiff = 0.0;
    protected Double sum = 0.0;

    public AbstractPoll() {
        super();
    }

    public AbstractPoll(int size) {
        super();
        this.size = size;
    }

    public AbstractPoll(int size, int discardPending) {
        super();
        this.size = size;
        this.discardPending = discardPending;
    }

    public void addValue(long value) {
        this.addValue(Double.valueOf(value));
    }

    public void addValue(Double value) {
        if (this.discardPending > 0) {
            this.discardPending -= 1;
            return;
        }

        this.values.add(value);
        this.sum += value;
        if (this.values.size() > this.size) {
            // The evicted value is subtracted so sum always matches the kept window: with size 3
            // and readings 1, 2, 3, 4, the 1 is removed and sum goes from 10 to 9.
            this.sum -= this.values.remove(0);
        }

        this.resultCalculated = false;
        this.elementsAreAllEqual = false;
    }

    public double getResult() {
        if (!this.resultCalculated) {
            // Zero or one element is settled here, so subclasses only ever see two or more values.
            switch (this.values.size()) {
                case 0: // Not enough elements to calc
                    this.result = 0.0;
                    this.elementsAreAllEqual = false;
                    this.largestLowestDiff = 0.0;
                    break;
                case 1: // Only one measurement, so that one must be the result as well!
                    this.result = values.get(0);
                    this.elementsAreAllEqual = true;
                    this.largestLowestDiff = 0.0;
                    break;
                default: // Lets be smart now
                    this.recalculateResult();
                    break;
            }
            this.resultCalculated = true;
        }
        return this.result;
    }

    protected abstract void recalculateResult();

    public void reset() {
        this.reset(0);
    }

    public void reset(int discardPending) {
        this.discardPending = discardPending;
        this.values.clear();
        this.result = 0.0;
        // Marked stale so the next getResult goes through the empty case and yields 0.0.
        this.resultCalculated = false;
        this.elementsAreAllEqual = false;
        this.largestLowestDiff = 0.0;
        this.sum = 0.0;
    }

    public boolean isWarmingUp() {
        return this.discardPending > 0;
    }

    public boolean isFull() {
        return (this.values.size() >= this.size);
    }

    public boolean areAllElementsEqual() {
        // Forces a recompute if values changed, since elementsAreAllEqual is only refreshed there.
        this.getResult();
        return this.elementsAreAllEqual;
    }

    public boolean areElementsNoMoreApartThan(int threshold) {
        return this.areElementsNoMoreApartThan(Double.valueOf(threshold).doubleValue());
    }

    public boolean areElementsNoMoreApartThan(long threshold) {
        return this.areElementsNoMoreApartThan(Double.valueOf(threshold).doubleValue());
    }

    public boolean areElementsNoMoreApartThan(double threshold) {
        this.getResult();
        // Example: stored readings 4, 7 and 5 give a difference of 3, so a threshold of 3 returns
        // true and 2 returns false.
        return this.largestLowestDiff <= threshold;
    }

    @Override
    public String toString() {
        return Arrays.toString(values.toArray());
    }

}
