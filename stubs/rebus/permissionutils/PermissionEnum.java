// Stand-in for the rebus permissionutils library's PermissionEnum (permission names).
package rebus.permissionutils;

import android.Manifest;

/**
 * Only the seven permissions this app asks for are defined here, while the library's enum also
 * names others, such as the contacts, calendar and SMS permissions.
 */
public enum PermissionEnum {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
    GET_ACCOUNTS(Manifest.permission.GET_ACCOUNTS),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE),
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
    CAMERA(Manifest.permission.CAMERA);

    private final String permission;

    PermissionEnum(String permission) {
        this.permission = permission;
    }

    public String toString() {
        return permission;
    }
}
