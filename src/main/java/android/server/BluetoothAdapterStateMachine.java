package android.server;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

/**
 * The adapter's power state, on or turned off by airplane mode. It starts off while airplane mode
 * is on. Message 55 (airplane mode on) turns the adapter off and message 56 (airplane mode off)
 * turns it back on; each change is broadcast as BluetoothAdapter.ACTION_STATE_CHANGED.
 */
final class BluetoothAdapterStateMachine extends StateMachine {
    static final int AIRPLANE_MODE_ON = 55;

    static final int AIRPLANE_MODE_OFF = 56;

    private final Context mContext;

    private final State mOn = new On();

    private final State mAirplaneOff = new AirplaneOff();

    BluetoothAdapterStateMachine(Context context, boolean airplaneModeOn) {
        super("BluetoothAdapterStateMachine", context.getMainLooper());
        mContext = context;
        addState(mOn);
        addState(mAirplaneOff);
        setInitialState(airplaneModeOn ? mAirplaneOff : mOn);
    }

    boolean isOn() {
        return getCurrentState() == mOn;
    }

    private void broadcastState(int state) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        mContext.sendBroadcast(intent);
    }

    private class On extends State {
        @Override
        public void enter() {
            broadcastState(BluetoothAdapter.STATE_ON);
        }

        @Override
        public boolean processMessage(Message message) {
            if (message.what != AIRPLANE_MODE_ON) {
                return NOT_HANDLED;
            }
            transitionTo(mAirplaneOff);
            return HANDLED;
        }
    }

    /** Only airplane mode turns the adapter off, so leaving airplane mode turns it back on. */
    private class AirplaneOff extends State {
        @Override
        public void enter() {
            broadcastState(BluetoothAdapter.STATE_OFF);
        }

        @Override
        public boolean processMessage(Message message) {
            if (message.what != AIRPLANE_MODE_OFF) {
                return NOT_HANDLED;
            }
            transitionTo(mOn);
            return HANDLED;
        }
    }
}
