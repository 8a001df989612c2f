/*
 * Turns images into shareable PNG files in one of two modes, chosen by the intent. With a
 * "base64img" extra, it decodes the image, saves it and opens a share chooser; on API 23+ it first
 * checks storage permission and continues in onRequestPermissionsResult. Otherwise it fills the
 * receipt layout from the intent extras and a serialized Receipt, draws the laid-out view into a
 * bitmap, and saves it under fileName. It then returns the saved URI as the activity result. Both
 * paths store through saveBitmap, which returns null when nothing could be stored.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import app.config.AppManager;
import app.config.Receipt;
import app.navigation.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareActivity extends Activity {

    /**
     * These receipt texts come from intent extras; price replaces the {HARGA} placeholder in item
     * price lines.
     */
    String header;
    String footer;
    String fileName;
    String price;

    boolean printLogo;

    Receipt data;

    /**
     * Returns a URI for the stored PNG, or null when the MediaStore insert fails or the directory
     * can't be created. Write errors are swallowed, so a non-null URI does not by itself show that
     * the bytes were written.
     */
    private Uri saveBitmap(String fileName, Bitmap bitmap) {
        Uri uri = null;
        FileOutputStream stream = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: store through MediaStore under Pictures/<package>
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getPackageName());

            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            if (uri != null) {
                try {
                    stream = (FileOutputStream) resolver.openOutputStream(uri);

                    if (stream != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                        stream.close();
                    }
                } catch (IOException ignored) {}
            }
        } else {
            // Before Android 10 the file goes to external storage under a folder named after the
            // package; the share path asks for write permission in onCreate.
            File imagePath = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());

            File savePath = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + fileName);

            if (!imagePath.exists()) {
                if (!imagePath.mkdir()) {
                    ToastHelper.make(getApplicationContext(), "Gagal membuat direktori.", Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    return null;
                }
            }

            // Any existing file of the same name is deleted first, so a repeated fileName replaces
            // the earlier image.
            if (savePath.exists()) {
                savePath.delete();
            }

            try {
                stream = new FileOutputStream(savePath);
                // The file is handed out through the app's file provider.
                uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", savePath);
            } catch (IOException ignored) {}
        }

        // On the older path the bitmap is written here, and only once both the stream and the URI
        // were obtained.
        if (stream != null && uri != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            try {
                stream.flush();
                stream.close();
            } catch (IOException ignored) {}
        }

        return uri;
    }

    private void shareBitmap() {
        // The image arrives as Base64 text, which is decoded to bytes and then to a Bitmap.
        byte[] b = Base64.decode(getIntent().getStringExtra("base64img"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

        // The timestamp in the name gives each share its own file, so earlier shares are not
        // overwritten.
        String mFileName = "share-image-" + System.currentTimeMillis() + ".png";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 a content URI is shared, so the receiving app needs the read grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.putExtra(Intent.EXTRA_STREAM, saveBitmap(mFileName, bitmap));
        startActivity(Intent.createChooser(intent, getString(R.string.share_this)));

        // The activity closes right after launching the chooser, using the fade from
        // onBackPressed.
        onBackPressed();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager appManager;

        if (getIntent().hasExtra("base64img")) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            setContentView(R.layout.activity_transparent);

            // Runtime permission checks exist only from API 23; below that the share goes ahead at
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                appManager = AppManager.getInstance(this);
                if (appManager.hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareBitmap();
                } else {
                    // Request code 1 is the one matched in onRequestPermissionsResult.
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else {
                shareBitmap();
            }

            // Returning here keeps the receipt path from running for share intents.
            return;
        }

        header = getIntent().getStringExtra("header");
        footer = getIntent().getStringExtra("footer");
        fileName = getIntent().getStringExtra("file_name");
        price = getIntent().getStringExtra("harga");
        printLogo = getIntent().getBooleanExtra("print_logo", false);
        data = (Receipt) getIntent().getSerializableExtra("data");

        setContentView(R.layout.activity_sharereceipt);

        appManager = AppManager.getInstance(this);

        ImageView logo = findViewById(R.id.iv_shareimage);
        if (printLogo) {
            logo.setVisibility(View.VISIBLE);
        } else {
            logo.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.tv_header)).setText(header);
        ((TextView) findViewById(R.id.tv_transaction_time)).setText(data.getDate());
        ((TextView) findViewById(R.id.tv_customer_name)).setText(data.getCustomerName());

        if (data.getNote() != null && !data.getNote().isEmpty()) {
            ((TextView) findViewById(R.id.tv_transaction_note)).setText(data.getNote());
        } else {
            findViewById(R.id.tv_transaction_note).setVisibility(View.GONE);
        }

        LinearLayout holder = findViewById(R.id.ll_receipt_item_holder);

        // Each item is a String[] of name and price, and the price text has {HARGA} swapped for
        // the "harga" extra.
        for (int i = 0; i < data.getItems().size(); i++) {
            @SuppressLint("InflateParams") View view = View.inflate(this, R.layout.item_receiptitem, null);

            ((TextView) view.findViewById(R.id.tv_itemname)).setText(((String[]) data.getItems().get(i))[0]);
            ((TextView) view.findViewById(R.id.tv_itemprice)).setText(((String[]) data.getItems().get(i))[1].replace("{HARGA}", price));

            holder.addView(view);
        }

        // The payment row is hidden through its parent layout, so the label and the value
        // disappear together.
        if (!data.getPayment().isEmpty()) {
            ((TextView) findViewById(R.id.tv_labelpayment)).setText(data.getPaymentLabel());
            ((TextView) findViewById(R.id.tv_payment)).setText(data.getPayment());
        } else {
            ((LinearLayout) findViewById(R.id.tv_labelpayment).getParent()).setVisibility(View.GONE);
        }

        if (!footer.isEmpty()) {
            ((TextView) findViewById(R.id.tv_footer)).setText(footer);
        } else {
            findViewById(R.id.tv_footer).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.tv_totalprice)).setText(data.getTotal());

        final LinearLayout layout = findViewById(R.id.receiptbase);
        // Posting waits until the layout has its real size; createBitmap rejects a zero width or
        // height.
        layout.post(() -> {
            layout.setDrawingCacheEnabled(true);

            Bitmap b = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(b);
            layout.draw(c);
            layout.setDrawingCacheEnabled(false);

            // The result code tells the caller whether "image_uri" holds the saved file's URI.
            Uri savedUri = saveBitmap(fileName, b);
            if (savedUri != null) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("image_uri", savedUri.toString());
                setResult(RESULT_OK, resultIntent);
            } else {
                setResult(RESULT_CANCELED);
            }

            finish();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // A granted permission shares the image. A denial, or an empty result from a cancelled
            // request, just closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareBitmap();
                return;
            }
            onBackPressed();
            finish();
        }
    }
}
