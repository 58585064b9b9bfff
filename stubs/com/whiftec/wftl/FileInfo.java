// Stand-in for a data class of the camera's native P2P SDK: an event file, filled by native_get_event_file_info.
package com.whiftec.wftl;

public class FileInfo {
    /** Size in bytes. */
    int size;

    public int getSize() {
        return size;
    }
}
