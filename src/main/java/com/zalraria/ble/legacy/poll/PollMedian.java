/*
 * Summarises the window as its median, found by sorting a copy so the insertion order in values is
 * kept for eviction. Spread is the sorted last minus the sorted first element.
 */
package com.zalraria.ble.legacy.poll;

import java.util.ArrayList;
import java.util.Collections;

public class PollMedian extends AbstractPoll {

    public PollMedian() {
        super();
    }

    public PollMedian(int size) {
        super(size);
    }

    public PollMedian(int size, int discardPending) {
        super(size, discardPending);
    }

    @Override
    protected void recalculateResult() {
        // Copy array list
        ArrayList<Double> tempValues = new ArrayList<>(this.values);

        // Sort
        Collections.sort(tempValues);

        // Calculate median
        if ((values.size() % 2) == 1) {
            // Odd count: 5 values give floor(5 / 2.0) = 2, the middle index of a zero-based list.
            this.result = tempValues.get(((Double) Math.floor(tempValues.size() / 2.0)).intValue());
        } else {
            // Even count: 4 values average the sorted elements at indices 1 and 2.
            this.result = (tempValues.get(tempValues.size() / 2 - 1) + tempValues.get(tempValues.size() / 2)) / 2;
        }

        // Check if all elements are equal to the low (1st) element
        this.largestLowestDiff = Math.abs(tempValues.get(tempValues.size() - 1) - tempValues.get(0));
        this.elementsAreAllEqual = this.largestLowestDiff == 0.0;
    }

}
