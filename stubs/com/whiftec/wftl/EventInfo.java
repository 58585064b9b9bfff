// Stand-in for a data class of the camera's native P2P SDK: one recorded event as the event list keeps it.
package com.whiftec.wftl;

public class EventInfo {
    private final long time;
    private final int channel;
    private final int index;
    private boolean played;
    private boolean checked = false;
    private int fileOffset = 0;
    private int fileSize = 0;
    private long uniqueId = 0;

    /** time in seconds; index is the event's position in the device's last listing. */
    public EventInfo(long time, int channel, int index, boolean played) {
        this.time = time;
        this.channel = channel;
        this.index = index;
        this.played = played;
    }

    public long getTime() {
        return time;
    }

    public int getChannel() {
        return channel;
    }

    public int getIndex() {
        return index;
    }

    public boolean getPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(int offset) {
        fileOffset = offset;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int size) {
        fileSize = size;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueID(long id) {
        uniqueId = id;
    }
}
