/* Replacement for the location library's connectivity callback (written from this project's callers). */
package com.marianhello.bgloc;

public interface ConnectivityListener {
    boolean hasConnectivity();
}
