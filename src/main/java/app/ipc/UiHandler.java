/*
 * Handler bound to the looper it is given, with an optional callback. The variant constructor also
 * binds only to the given looper, whatever the variant.
 */
package app.ipc;

import android.os.Handler;
import android.os.Looper;

public class UiHandler extends Handler{
    public UiHandler(Looper looper) {
        super(looper);
    }

    public UiHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    public UiHandler(Looper looper, int variant) {
        super(looper);
        switch (variant) {
            case 2:
                Looper.getMainLooper();
                return;
            case 4:
                Looper.getMainLooper();
                return;
            default:
                Looper.getMainLooper();
        }
    }
}
