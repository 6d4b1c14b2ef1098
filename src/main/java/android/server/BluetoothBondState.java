/*
 * Counts pairing attempts per device address: an unknown address counts as zero, each attempt adds
 * one, and clearing drops the entry so counting restarts at zero.
 */
package android.server;

import java.util.HashMap;

/** The pairing attempts made with each device, by address. */
class BluetoothBondState {
    private final HashMap<String, Integer> mPinAttempt = new HashMap<>();

    int getAttempt(String address) {
        Integer attempt = mPinAttempt.get(address);
        return attempt == null ? 0 : attempt.intValue();
    }

    void attempt(String address) {
        mPinAttempt.put(address, getAttempt(address) + 1);
    }

    void clearPinAttempts(String address) {
        mPinAttempt.remove(address);
    }
}
