/*
 * Downloads an image on a background thread, decodes it and writes it as a JPEG into a fixed
 * folder on external storage, named after the URL's last path segment. Toasts are posted through
 * the context, which must be a MainActivity, and release then clears context, bitmap and URL, so
 * one instance serves one download.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.ixrovex.rtaxhelp.JS.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageSaver {
    private Context context;
    private Bitmap bitmap=null;
    private String url;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public void downloadImage(String url) {
        this.url = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(ImageSaver.this.url);
                    URLConnection connection = url.openConnection();
                    // The cast needs an HTTP or HTTPS URL; another scheme, a malformed URL or a
                    // network error falls into the catch and shows the failure toast.
                    int fileLength = ((HttpURLConnection) connection).getContentLength();
                    // 建立连接
                    connection.connect();
                    // 获取网络端的输入流
                    InputStream input = connection.getInputStream();
                    // 长度未知时使用默认缓冲区大小
                    BufferedInputStream bis = fileLength > 0
                            ? new BufferedInputStream(input, fileLength)
                            : new BufferedInputStream(input);
                    bitmap = BitmapFactory.decodeStream(bis);
                    bis.close();
                    input.close();
                    // decodeStream yields null for data it cannot decode, so only a real bitmap
                    // reaches saveBitmap.
                    if (bitmap != null) {
                        saveBitmap(bitmap);
                    }
                } catch (Exception e) {
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "保存失败11", Toast.LENGTH_SHORT).show();
                            release();
          /*解决方案：在android的主线程实现中，启动子线程对UI进行修改属于异常操作。
            Toast显示是UI组件的状态处理，同样不能在子线程显示。所以可以通过runOnUiThread(Runnable())方法处理。

            runOnUiThread(Runnable()),包裹需要操作的Toast或其它操作即可。*/
                        }
                    });
                }
            }
        }).start();
    }


    /*保存到手机文件夹*/
    private void saveBitmap(final Bitmap bitmap) {
        //获取手机的大小文件内存卡路径
        File appDir = new File(Environment.getExternalStorageDirectory(), "贸税帮");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name is the text after the last slash, e.g. a URL ending in /img/c.png saves as
        // c.png, overwriting any file of that name; split drops trailing empty strings, so a
        // trailing slash uses the segment before it.
        String[] str = url.split("/");
        String fileName = str[str.length - 1];
        final File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Always JPEG at quality 100, whatever the extension; close sits in finally so the
                // stream closes even if compress or flush throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This method runs on the download thread, so the media scan broadcast, which
                    // lets gallery apps see the file, and the toast are posted to the UI thread.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                    release();//保存成功后再销毁
                }
            });
        } catch (IOException e) {
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "保存失败22", Toast.LENGTH_SHORT).show();
                    release();
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Recycles the bitmap, so it must not be drawn afterwards; each toast above is followed by
     * this call.
     */
    private void release()
    {
        if (context!=null)
            context=null;
        if (bitmap!=null){
            bitmap.recycle();
            bitmap=null;
        }
        if (url!=null)
            url=null;
    }
}
