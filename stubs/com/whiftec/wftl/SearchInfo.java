// Stand-in for a data class of the camera's native P2P SDK: a camera answering a LAN search or smart config.
package com.whiftec.wftl;

public class SearchInfo {
    private final String did;
    private final String name;

    public SearchInfo(String did, String name) {
        this.did = did;
        this.name = name;
    }

    public String getDID() {
        return did;
    }

    public String getName() {
        return name;
    }
}
