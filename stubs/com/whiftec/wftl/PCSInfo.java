// Stand-in for a data class of the camera's native P2P SDK: per-camera SDK data kept with a JCamera (no members are read).
package com.whiftec.wftl;

import java.io.Serializable;

public class PCSInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
