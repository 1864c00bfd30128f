// Stand-in for the StandOut floating window library, which no registry serves here: a service that
// adds the view each window's subclass makes to the WindowManager as an overlay, and removes them.
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

public abstract class StandOutWindow extends Service {
    private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
    private static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_PATH = "path";

    private final SparseArray<View> windows = new SparseArray<>();

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id, String path) {
        context.startService(new Intent(context, cls).setAction(ACTION_SHOW)
                .putExtra(EXTRA_ID, id).putExtra(EXTRA_PATH, path));
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
    }

    /** Makes the view of window id, which shows the file at path. */
    public abstract View createView(int id, String path);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            // Every window gets a fixed square of 300 dp that can't take focus, while the StandOut
            // library takes each window's size and flags from its subclass.
            int size = (int) (300 * getResources().getDisplayMetrics().density);
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            View view = createView(id, intent.getStringExtra(EXTRA_PATH));
            windowManager.addView(view, new WindowManager.LayoutParams(size, size, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
            windows.put(id, view);
        } else {
            for (int i = 0; i < windows.size(); i++) {
                windowManager.removeView(windows.valueAt(i));
            }
            windows.clear();
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
