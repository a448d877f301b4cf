package com.ixrovex.rtaxhelp.Utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileSaver {

    /**
     * Replaces the file's contents with content, since the stream opens without append. The path
     * is filePath + "/" + fileName. The text is encoded with the platform default charset. Every
     * failure is caught and logged or printed; the result tells the caller whether the write
     * happened.
     */
    public static boolean writeFile(Context context, String filePath, String fileName, String content) {
        try {
            File path = new File(filePath + "/" + fileName);
            // 如果文件不存在则创建文件
            if (!path.exists()) {
                Log.i("pay.ipps", "文件不存在！！");
                // 创建文件
                try {
                    path.createNewFile();
                } catch (Exception e) {
                    Log.i("pay.ipps", "文件创建失败！");
                }

            }
            // The stream is still opened when createNewFile fails, so it can create the file
            // itself or throw into the outer catch.
            FileOutputStream outputStream = new FileOutputStream(path);
            try {
                outputStream.write(content.getBytes());
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
