// Stand-in for the rebus permissionutils library's PermissionManager (asks the platform, calls back with the grant result).
package rebus.permissionutils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.ArrayList;

public class PermissionManager {
    /** Requests waiting for their result, by request code. */
    private static final SparseArray<PermissionManager> pending = new SparseArray<PermissionManager>();

    private int key = 0;
    private PermissionEnum[] permissions = new PermissionEnum[0];
    private SimpleCallback callback = null;

    public static PermissionManager Builder() {
        return new PermissionManager();
    }

    /** The request code of this request. */
    public PermissionManager key(int key) {
        this.key = key;
        return this;
    }

    public PermissionManager permission(PermissionEnum... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Accepted for the callers' chain; the platform's own dialog asks again. */
    public PermissionManager askAgain(boolean askAgain) {
        return this;
    }

    public PermissionManager askAgainCallback(AskAgainCallback askAgainCallback) {
        return this;
    }

    public PermissionManager callback(SimpleCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Calls back true at once when all are granted; otherwise asks the platform for the missing
     * ones and handleResult calls back when the answer arrives.
     */
    public void ask(Activity activity) {
        ArrayList<String> missing = new ArrayList<String>();
        for (PermissionEnum p : permissions) {
            if (activity.checkSelfPermission(p.toString()) != PackageManager.PERMISSION_GRANTED)
                missing.add(p.toString());
        }
        if (missing.isEmpty()) {
            if (callback != null)
                callback.result(true);
            return;
        }
        synchronized (pending) {
            pending.put(key, this);
        }
        activity.requestPermissions(missing.toArray(new String[0]), key);
    }

    /** Passes the platform's answer for requestCode to the waiting request, if any. */
    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager request;
        synchronized (pending) {
            request = pending.get(requestCode);
            pending.remove(requestCode);
        }
        if (request == null)
            return;
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                allGranted = false;
        }
        if (request.callback != null)
            request.callback.result(allGranted);
    }
}
