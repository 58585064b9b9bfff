/*
 * Walks a folder tree off the UI thread and collects the files whose extension matches the given
 * one into one item per folder, then reports each non-empty folder to a listener. Both scan entry
 * points call the same recursive walk. The walk posts each folder item to mHandler, whose callback
 * hands it to onScanUpdate, while onScanStart and onScanStop frame the walk. The handlers are
 * built without a Looper argument, so they bind to the Looper of the thread that creates them. The
 * scanner must therefore be built, and doScan called, on a thread that has a Looper, and the
 * listener is then called on that thread.
 */
package com.brisazo.uicontrols;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;

/**
 * 扫描外存中的图片文件
 *
 */
public class ImageScanner {
    
    public interface ImageScannerListener {
        public abstract void onScanStart();
        public abstract void onScanStop();
        public abstract void onScanUpdate(ImageFileItem newFileItemFound);
    }
    
    public void setImageScannerListener(ImageScannerListener listener) {
        this.listener = listener;
    }
    
    public ImageScanner(Context context) {
        this.mContext = context;
    }
    
    /**
     * 扫描外存中的图片文件
     * @param filePath 要扫描的文件路径
     * @param suffix 要扫描文件后缀名
     */
    public void doScan1(String filePath, String suffix) {
        // The walk runs in doInBackground, while the start and stop callbacks run on the UI thread
        // before and after it.
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                ImageScanner.this.scanImageFiles(filePath, suffix);
                return 0;
            }

            @Override
            protected void onPreExecute() {
                if(null != ImageScanner.this.listener) {
                    ImageScanner.this.listener.onScanStart();
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                if(null != ImageScanner.this.listener) {
                    ImageScanner.this.listener.onScanStop();
                }
            }
        }.execute(null, null, null);
    }
    
    public void doScan(String filePath, String suffix) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if(null != ImageScanner.this.listener) {
                            ImageScanner.this.listener.onScanStart();
                        }
                        break;
                    case 1:
                        if(null != ImageScanner.this.listener) {
                            ImageScanner.this.listener.onScanStop();
                        }
                        break;
                    }
                }
            };
            
        new Thread() {
            @Override
            public void run() {
                // When this handler and mHandler share a Looper, messages arrive in the order they
                // were sent, so onScanStop follows every onScanUpdate.
                handler.sendMessage(                    
                        handler.obtainMessage(0)
                        );
                ImageScanner.this.scanImageFiles(filePath, suffix);
                handler.sendMessage(                    
                        handler.obtainMessage(1)
                        );
            }
        }.start();
    }
    
    private void scanImageFiles(String folderName, String extName) {
File pathFile = new File(folderName);
        
    // listFiles yields null for a path that is not a readable folder, and such a path then
    // produces no item.
    File[] allFiles = pathFile.listFiles();
        
    ImageFileItem folderItem = new ImageFileItem(true, folderName);
    if(null != allFiles) {
        for (int i = 0; i < allFiles.length; i++) {
            File file = allFiles[i];
            if (file.isDirectory()) {
                // Subfolders are walked before this folder is posted, so deeper folders are
                // reported first, and every folder becomes its own flat item rather than a nested
                // child.
                this.scanImageFiles(file.getPath(), extName);
            } else {
                    String fileNameWithExtension = file.getName();
                    if (fileNameWithExtension.indexOf(".") > -1) {
                        // Names containing "thumb" are skipped, case-sensitively. The extension
                        // after the last dot is compared ignoring case, so "IMG_1.JPG" matches
                        // "jpg" while "a.thumb.jpg" is skipped.
                        if(!fileNameWithExtension.contains("thumb")) {  //跳过名中包含thumb的文件
                            //提取图片扩展名
                            String ext = fileNameWithExtension.substring(fileNameWithExtension
                                    .lastIndexOf(".") + 1, fileNameWithExtension.length());
                            //首先匹配扩展名，只要去扫描特定扩展名的文件，例如jpg bmp...
                            if (ext.compareToIgnoreCase(extName) == 0) {
                                folderItem.addSubFile(new ImageFileItem(false, file.getPath()));
                            }
                        }
                    }
            }
        }
    }
    
    // Only folders with at least one matching direct child are reported.
    if(folderItem.isDirectory() && !folderItem.isEmpty()) {
        Message msg = new Message();
        msg.what = MSG_NEWITEMFOUND;
        msg.obj = folderItem;
        mHandler.sendMessage(msg);
    }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_NEWITEMFOUND:
                if(null != ImageScanner.this.listener) {
                    ImageScanner.this.listener.onScanUpdate(
                            (ImageFileItem)msg.obj);
                }
                break;
            default:
                break;
            }
        }
    };
    
    private final int MSG_NEWITEMFOUND = 0x1000;
    
    public Context mContext = null;
    public ImageScannerListener listener = null;
}
