package android.service.dreams;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.policy.PhoneWindow;

/**
 * A dream: a service that shows its own window over the screen. The system attaches it to a
 * window token; the window's decor view is then added on the dream's handler (Dream$1).
 */
public class Dream extends Service {
    private final Handler mHandler = new Handler();

    Window mWindow;

    private WindowManager mWindowManager;

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    /** Makes the dream's window for windowToken and adds it on the handler's thread. */
    public final void attach(IBinder windowToken) {
        mWindow = new PhoneWindow(this);
        mWindow.setWindowManager((WindowManager) getSystemService(WINDOW_SERVICE), windowToken, "Dream", true);
        mWindowManager = mWindow.getWindowManager();
        mHandler.post(new Dream$1(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
