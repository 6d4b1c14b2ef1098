package android.bluetooth;

/**
 * The result of an AT command: its result code, 0 for OK and 1 for ERROR.
 */
public class AtCommandResult {
    private final int mResultCode;

    public AtCommandResult(int resultCode) {
        mResultCode = resultCode;
    }

    public int getResultCode() {
        return mResultCode;
    }
}
