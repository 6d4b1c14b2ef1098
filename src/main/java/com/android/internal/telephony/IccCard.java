package com.android.internal.telephony;

/**
 * The SIM card. The SDK's IccCard, which the sandbox reads in place of this one, has no State:
 * State is read from the project.
 */
public class IccCard {
    /** The states of a SIM card that the SIM state broadcast tells apart. */
    public enum State {
        UNKNOWN,
        ABSENT,
        PIN_REQUIRED,
        PUK_REQUIRED,
        NETWORK_LOCKED,
        READY
    }
}
