/*
 * Summarises the window as its arithmetic mean, taken from the running sum the base class keeps,
 * and measures spread as highest minus lowest.
 */
package com.zalraria.ble.legacy.poll;

import java.util.ArrayList;

public class PollAverage extends AbstractPoll {

    public PollAverage() {
        super();
    }

    public PollAverage(int size) {
        super(size);
    }

    public PollAverage(int size, int discardPending) {
        super(size, discardPending);
    }

    @Override
    protected void recalculateResult() {
        // Copy array list
        ArrayList<Double> tempValues = new ArrayList<>(this.values);

        // Calculate Average
        this.result = sum / values.size();

        // Check if all elements are equal to the low (1st) element
        Double lowest = tempValues.get(0);
        Double highest = tempValues.get(0);
        for (Double value : tempValues) {
            lowest = Math.min(value, lowest);
            highest = Math.max(value, highest);
        }
        // Example: values 3, 5 and 4 give a result of 12 / 3 = 4 and a difference of 5 - 3 = 2, so
        // elementsAreAllEqual is false.
        this.largestLowestDiff = highest - lowest;
        this.elementsAreAllEqual = (this.largestLowestDiff == 0.0);
    }

}
