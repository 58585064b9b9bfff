// Stand-in for a data class of the camera's native P2P SDK: the camera's storage, filled by native_get_device_info.
package com.whiftec.wftl;

public class DeviceInfo {
    /** SD card size in MB; 0 when there is no card. */
    int totalSpace;
    boolean memoryFull;

    public int getTotalSpace() {
        return totalSpace;
    }

    public boolean isMemoryFull() {
        return memoryFull;
    }
}
