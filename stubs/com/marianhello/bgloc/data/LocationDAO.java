/* Replacement for the location library's location storage (written from this project's callers). */
package com.marianhello.bgloc.data;

import java.util.Collection;

public interface LocationDAO {
    /** Valid locations, oldest first. */
    Collection<BackgroundLocation> getValidLocations();

    /** A header line, then one line a valid location, oldest first. */
    StringBuilder getLocationsAsCsv();

    /** Stores the location, first deleting the oldest rows past maxRows; returns its id. */
    long persistLocation(BackgroundLocation location, int maxRows);

    void deleteAllLocations();
}
