/*
 * Holds one scanned path, either a folder that keeps a list of image file items found directly in
 * it or a single image file, plus a checked flag for selection. A folder takes its thumbnail from
 * its first child. Short names are cut from the full path at its last '/' and, for files, at its
 * last '.'.
 */
package com.brisazo.uicontrols;

import java.util.ArrayList;

public class ImageFileItem {
    public ImageFileItem(boolean isDir, String filePath) {
        this.isDir = isDir;
        this.fullPath = filePath;
    }
    public boolean isDirectory() {
        return this.isDir;
    }
    public boolean isEmpty() {
        return this.subFileList.isEmpty();
    }
    
    /**
     * 如果这是一个目录，获得这个文件夹下的第一个图片文件的路径，作为这个文件夹图片的缩略图
     * 如果这是一个文件，获取这个图片文件路径
     */
    public String getThumbnailPath() {
        // A file item has no children, so it falls through to its own path; a folder uses the
        // first child that was added.
        if (null != subFileList && subFileList.size() > 0) {
            return subFileList.get(0).getFilePath();
        } else {
            return this.getFilePath();
        }
    }
    
    /**
     * 如果这是一个目录，获得这个文件夹的名字
     * 如果这是一个文件，获取这个文件的名字
     */
    public String getShortName() {
        String shortName = this.fullPath;
        if (isDirectory()) {
            if(null != fullPath) {
                // The slash must sit past index 0, so a path such as "/photos" is returned whole.
                if(fullPath.lastIndexOf('/') > 0) {
                    shortName = fullPath.substring(fullPath.lastIndexOf('/') + 1, fullPath.length());
                }
            }
        } else {    //is file
            int startIndex = fullPath.lastIndexOf("/");    //文件名开始
            int stopIndex = fullPath.lastIndexOf(".");        //文件名结束，之后为扩展名
            // Takes the text between the last '/' and the last '.', so "/sdcard/a/b.jpg" gives
            // "b"; if either mark is absent, the full path is returned.
            if(startIndex != -1 && stopIndex != -1) {
                shortName = fullPath.substring(startIndex + 1, stopIndex);
            }
        }
        return shortName;
    }
    
    /**
     * 获得文件全路径
     * @return 文件全路径
     */
    public String getFilePath() {
        return this.fullPath;
    }
    
    public boolean addSubFile(ImageFileItem subFile) {
        if(null == subFile || null == subFileList) {
            return false;
        }
        return this.subFileList.add(subFile);
    }
    public ArrayList<ImageFileItem> getSubFileList() {
        return this.subFileList;
    }
    
    public boolean getChecked() {
        return this.checked;
    }
    
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    
    public void clear() {
        if(null != subFileList) {
            this.subFileList.clear();
        }
    }
    private boolean checked = false;
    
    private boolean isDir = false;
    
    private String fullPath = null;
    
    private ArrayList<ImageFileItem> subFileList  = new ArrayList<ImageFileItem>();
}
