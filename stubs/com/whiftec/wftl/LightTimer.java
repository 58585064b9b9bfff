// Stand-in for a data class of the camera's native P2P SDK: one light timer of the camera.
package com.whiftec.wftl;

public class LightTimer {
    /** Seconds since midnight. */
    private int startTime;
    private int stopTime;
    /** Day bits 1..64 (Sunday is 64) and 0x80 for enabled. */
    private int mask;
    private boolean checked = false;

    public LightTimer() {
    }

    LightTimer(int start, int stop, int mask) {
        startTime = start;
        stopTime = stop;
        this.mask = mask;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int time) {
        startTime = time;
    }

    public int getStopTime() {
        return stopTime;
    }

    public void setStopTime(int time) {
        stopTime = time;
    }

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
