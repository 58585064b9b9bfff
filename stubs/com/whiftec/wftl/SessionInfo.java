// Stand-in for a data class of the camera's native P2P SDK: a session's state, filled by native_get_session_info.
package com.whiftec.wftl;

public class SessionInfo {
    int flag;
    /** Above 0 when the session goes through a relay server. */
    int peerID;
    /** Bytes per second and frames per second of the running stream, 0 when none runs. */
    int bitrate;
    int framerate;
    int record;
    int lightingState;

    public int getFlag() {
        return flag;
    }

    public int getPeerID() {
        return peerID;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFramerate() {
        return framerate;
    }

    public int getRecord() {
        return record;
    }

    public int getLightingState() {
        return lightingState;
    }
}
