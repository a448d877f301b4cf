// Stand-in for the zxing QR scanner screen: the camera frame comes as a picture in the intent's data Uri.
package com.google.zxing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrovex.rtaxhelp.Model.EventBusModel;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = readQrCode(getIntent().getData());
        if (text != null) {
            // Type 4: a scan result.
            Bundle bundle = new Bundle();
            bundle.putString("resultString", text);
            EventBusModel model = new EventBusModel();
            model.setEvenBusType(4);
            model.setBundle(bundle);
            EventBus.getDefault().post(model);
        }
        // The screen closes at once whether or not a code was read, unlike a zxing scanner screen,
        // which keeps scanning its camera preview until it finds a code; a missing or unreadable
        // picture therefore posts no event at all.
        finish();
    }

    // The QR code's text, or null with no picture or no code in it.
    private String readQrCode(Uri picture) {
        if (picture == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(picture);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            return new QRCodeReader().decode(image, hints).getText();
        } catch (IOException e) {
            return null;
        } catch (ReaderException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
