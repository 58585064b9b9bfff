// Stand-in for the camera SDK's com.whiftec.util.FileUtils (file deletion).
package com.whiftec.util;

import java.io.File;

public class FileUtils {
    /** True when the file was deleted. */
    public static boolean DeleteFileByPath(String path) {
        return path != null && new File(path).delete();
    }
}
