// Stand-in for the rebus permissionutils library's AskAgainCallback (explaining a refused permission).
package rebus.permissionutils;

public interface AskAgainCallback {
    interface UserResponse {
        void result(boolean askAgain);
    }

    void showRequestPermission(UserResponse response);
}
