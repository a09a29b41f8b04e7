/*
 * Summarises the window as the midpoint between its smallest and largest reading, ignoring
 * everything in between, and uses the same two readings for the spread.
 */
package com.zalraria.ble.legacy.poll;

import java.util.ArrayList;
import java.util.Collections;

public class PollAverageLowestHighest extends AbstractPoll {

    public PollAverageLowestHighest() {
        super();
    }

    public PollAverageLowestHighest(int size) {
        super(size);
    }

    public PollAverageLowestHighest(int size, int discardPending) {
        super(size, discardPending);
    }

    /**
     * Example: values 2, 9 and 3 sort to 2, 3, 9, giving a result of (2 + 9) / 2 = 5.5 and a
     * difference of 7.
     */
    @Override
    protected void recalculateResult() {
        // Copy array list
        ArrayList<Double> tempValues = new ArrayList<>(this.values);

        // Sort
        Collections.sort(tempValues);

        // Calculate average
        this.result = (tempValues.get(0) + tempValues.get(tempValues.size() - 1)) / 2;

        // Check if all elements are equal to the low (1st) element
        this.largestLowestDiff = Math.abs(tempValues.get(tempValues.size() - 1) - tempValues.get(0));
        this.elementsAreAllEqual = this.largestLowestDiff == 0.0;
    }

}
