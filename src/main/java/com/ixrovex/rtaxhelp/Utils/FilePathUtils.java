/*
 * Turns a content Uri for an image into a file path string by reading the MediaStore DATA column.
 * getPath picks the lookup by API level. Below Honeycomb, and on KitKat and above for Uris that
 * are not document Uris, it queries the Uri through the ContentResolver. From Honeycomb up to
 * KitKat it goes through a CursorLoader. Document Uris on KitKat and above are mapped to a
 * MediaStore image id and looked up in the external images table. Each helper returns null when
 * its cursor has no first row.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FilePathUtils {

    /**
     * 根据不同版本
     * 获取图片的绝对路径
     */
    public static String getPath(Context context, Uri uri) {
        String file_path;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            file_path = getPathFromResolver(context, uri);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            file_path = getPathFromLoader(context, uri);
        } else if (DocumentsContract.isDocumentUri(context, uri)) {
            // From API 19 a document uri is looked up by its document id.
            file_path = getPathFromDocument(context, uri);
        } else {
            file_path = getPathFromResolver(context, uri);
        }
        return file_path;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getPathFromDocument(Context context, Uri uri) {

        String filePath = null;
        String wholeID = DocumentsContract.getDocumentId(uri);
        // 使用':'分割
        String[] ids = wholeID.split(":");
        if (ids == null) {
            return filePath;
        }
        // A document id such as "image:42" splits into "image" and "42", and the part after the
        // colon is used; an id with no colon is used whole.
        String id = ids.length > 1 ? ids[1] : ids[0];
        String[] column = {MediaStore.Images.Media.DATA};
        // where id = %s
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = context.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);

        // The column index depends only on the projection, so it can be read before moving to the
        // first row.
        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    private static String getPathFromLoader(Context context,
                                            Uri uri) {

        String mFilePath = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader cursorLoader = new CursorLoader(context, uri, proj, null, null, null);
        // loadInBackground runs the query on the calling thread and returns the cursor directly,
        // so this helper blocks like the resolver version.
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor != null) {
            if (cursor.moveToFirst())
                mFilePath = cursor.getString(cursor.getColumnIndex(proj[0]));
            cursor.close();
        }
        return mFilePath;
    }

    private static String getPathFromResolver(Context context, Uri contentUri) {
        String mFilePath = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        // A null cursor or an empty result leaves the path null.
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                mFilePath = cursor.getString(cursor.getColumnIndex(proj[0]));
            cursor.close();
        }
        return mFilePath;
    }

}
