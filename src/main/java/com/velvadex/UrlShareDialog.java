/*
 * Shows a URL as text and as a QR code, with a button that opens the system share chooser for a
 * plain-text message built from the subject and body. The constructor stores subject, body and
 * url. onCreate restores them first if there is a saved state, then inflates the layout and
 * encodes url into a bitmap drawable. onStop recycles that bitmap and clears qrCodeDrawable, and
 * onStart builds a new one when it finds it cleared.
 */
package com.velvadex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Objects;

public class UrlShareDialog extends AlertDialog {
    /**
     * Saved to and restored from the instance state Bundle under the keys "subject", "body" and
     * "url".
     */
    private String subject, body, url;
    /**
     * Null before onCreate and after onStop; otherwise it holds the QR image shown in the dialog.
     */
    private BitmapDrawable qrCodeDrawable = null;

    public UrlShareDialog(Context context, String subject, String body, String url) {
        super(context);

        this.subject = subject;
        this.body = body;
        this.url = url;
    }

    /**
     * Renders contents as a QR code into an ARGB bitmap, or returns null if the encoder throws
     * WriterException.
     */
    private Bitmap encodeQrBitmap(final String contents, int width, int height, int bgColor, int fgColor) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, height);

            // The encoder may return a matrix whose size differs from the one requested, so the
            // bitmap is sized from the matrix.
            width = matrix.getWidth();
            height = matrix.getHeight();

            int[] pixels = new int[width * height];
            int i, j, offset;

            for (i = 0; i < height; ++i) {
                offset = i * width;

                for (j = 0; j < width; ++j) {
                    // Row-major fill: pixel (x=j, y=i) lands at i*width+j, set modules take
                    // fgColor and the rest take bgColor.
                    pixels[offset + j] = matrix.get(j, i) ?  fgColor : bgColor;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            // Do nothing;
        }

        return null;
    }

    /**
     * Builds a square image qr_code_size pixels wide, with modules in icon_color on a transparent
     * background. If encoding fails, the drawable wraps a null bitmap, which onStop checks for.
     */
    private BitmapDrawable makeQrDrawable(String contents) {
        Resources resources = getContext().getResources();
        int drawableSize = resources.getDimensionPixelSize(R.dimen.qr_code_size);

        return new BitmapDrawable(resources,
            encodeQrBitmap(contents, drawableSize, drawableSize,
                resources.getColor(android.R.color.transparent),
                resources.getColor(R.color.icon_color)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the fields before url is used below.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        setContentView(R.layout.url_share_dialog);

        TextView textView = findViewById(R.id.url_share_dialog_url_text);
        // Fails at once if the layout lacks any of the three views.
        Objects.requireNonNull(textView);

        ImageView imageView = findViewById(R.id.url_share_dialog_qr_code_image);
        Objects.requireNonNull(imageView);

        Button shareButton = findViewById(R.id.url_share_dialog_share_button);
        Objects.requireNonNull(shareButton);

        textView.setText(url);

        qrCodeDrawable = makeQrDrawable(url);
        imageView.setImageDrawable(qrCodeDrawable);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(body, url));

                // When no app can handle the chooser, the share is dropped, and the dialog is
                // dismissed either way.
                try {
                    getContext().startActivity(Intent.createChooser(emailIntent,
                        getContext().getString(R.string.send_url_chooser_title)));
                } catch (ActivityNotFoundException e) {
                    // Do nothing...
                }

                UrlShareDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        subject = savedInstanceState.getString("subject");
        body = savedInstanceState.getString("body");
        url = savedInstanceState.getString("url");
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The Bundle holds only the three strings that onRestoreInstanceState reads back.
        Bundle savedInstanceState = new Bundle();

        savedInstanceState.putString("subject", subject);
        savedInstanceState.putString("body", body);
        savedInstanceState.putString("url", url);

        return savedInstanceState;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A dialog shown again after onStop gets a new QR code in place of the recycled one.
        if (qrCodeDrawable == null) {
            qrCodeDrawable = makeQrDrawable(url);
            ((ImageView) findViewById(R.id.url_share_dialog_qr_code_image)).setImageDrawable(qrCodeDrawable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Nulling after recycle keeps the bitmap from being recycled twice. onStart builds a new
        // one. The bitmap is null when the QR code could not be encoded.
        if (qrCodeDrawable != null) {
            if (qrCodeDrawable.getBitmap() != null)
                qrCodeDrawable.getBitmap().recycle();
            qrCodeDrawable = null;
        }
    }
}
