// Stand-in for the rebus permissionutils library's SimpleCallback (one answer for all permissions asked).
package rebus.permissionutils;

public interface SimpleCallback {
    void result(boolean allPermissionsGranted);
}
