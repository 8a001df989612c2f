/*
 * Exposes native features to JavaScript running in the app's WebView: opening native screens,
 * alerts, toasts, bottom sheets, a loading bar, stored coordinates, saved favorites, and filling
 * page fields from the contact picker or a calendar. The photo flow runs takePhotoKTP or
 * takePhotoSelfie, then the permission launcher if needed, then the crop launcher,
 * showImagePreview and uploadPhoto, whose UploadCallback reports the result and reloads the page.
 * photoType, targetFieldId and loadingDialog are mutable state shared between JavaScript calls and
 * later UI callbacks. The launchers are registered in the constructor, which casts the activity to
 * BaseActivity, and setWebView must be called before results can be written back into the page.
 */
package app.navigation;

import app.config.AppManager;
import app.config.AppSession;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.dialog.DownloadHelper;
import app.dialog.ErrorDialogs;
import app.dialog.LogoutHelper;
import app.dialog.PinDialogHelper;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;
import app.dialog.WebViewDialog;

import app.loading.LoadingDialog;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageContractOptions;


import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.BaseActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactPickerActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.ExitActivity;
import com.w38s.LoginActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.R;
import com.w38s.ShareActivity;
import com.w38s.TransactionDetailsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class WebBridge {


    /**
     * Values written to photoType; the crop and permission callbacks compare against them, and the
     * initial 0 means no photo flow has started, so permission results are ignored.
     */
    protected final int ktpPhotoType = 1;
    protected final int selfiePhotoType = 2;
    /**
     * Requested together; on Android R and later the permission callback checks only the camera
     * grant.
     */
    protected final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    protected final Activity activity;
    protected WebView webView;
    protected final AppManager prefs;
    /**
     * Id of the page element that the next contact pick or calendar choice writes into;
     * pickContact and showCalendar share it, so a later call replaces the target of an earlier
     * pending one.
     */
    protected String targetFieldId;
    /**
     * Set only by showLoadingBar and cleared by hideLoadingBar, both on the UI thread.
     */
    protected LoadingDialog loadingDialog;
    /**
     * Supplies the rationale text shown before asking for permissions and the denied text shown
     * after a refusal.
     */
    protected AppSession.MessageTexts messages;
    protected CropImageOptions cropOptions;
    protected ActivityResultLauncher cropLauncher;
    protected ActivityResultLauncher permissionLauncher;
    protected int photoType = 0;

    public WebBridge(Activity activity) {
        this(activity, true);
    }

    /**
     * With registerCameraResources false no launchers are registered, so takePhotoKTP and
     * takePhotoSelfie do nothing for this bridge.
     */
    public WebBridge(Activity activity, boolean registerCameraResources) {
        this.activity = activity;
        prefs = AppManager.getInstance(activity);
        messages = prefs.getPermissionChecker().getCameraPermission();
        cropOptions = new CropImageOptions();
        cropOptions.guidelines = CropImageView.Guidelines.ON;
        // Crops start from the camera only; the gallery is excluded as an image source.
        cropOptions.imageSourceIncludeGallery = false;
        cropOptions.imageSourceIncludeCamera = true;
        cropOptions.backgroundColor = -1;
        cropOptions.toolbarColor = -1;
        cropOptions.cropMenuCropButtonIcon = R.drawable.ic_close;
        cropOptions.allowRotation = true;
        cropOptions.allowFlipping = true;

        // registerForActivityResult throws IllegalStateException once the activity is past its
        // creation stage; the catch then leaves both launchers null, and every launch site checks
        // for null, so photo requests quietly do nothing.
        if (registerCameraResources) {
            try {
                // The crop result carries no type of its own, so photoType, set when the flow
                // started, decides whether the preview is uploaded as ktp or selfie.
                cropLauncher = ((BaseActivity) activity).registerForActivityResult(new CropImageContract(), result -> {
                    if (result.isSuccessful()) {
                        Bitmap croppedImage = result.getBitmap(this.activity);
                        if (croppedImage != null) {
                            showImagePreview(croppedImage, photoType == ktpPhotoType ? "ktp" : "selfie");
                        } else {
                            // A successful crop without a readable bitmap shows a fixed error
                            // message; unsuccessful or cancelled crops show nothing at all.
                            ErrorDialogs.showErrorDialog(activity, "Terjadi kesalahan!", false);
                        }
                    }
                });
                permissionLauncher = ((BaseActivity) activity).registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    // Results that arrive while no photo flow is active are ignored.
                    if (photoType == ktpPhotoType || photoType == selfiePhotoType) {
                        if (Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA))) {
                            // Below Android R the storage grant is also needed before cropping;
                            // without it the app settings screen opens instead of the camera.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                if (Boolean.TRUE.equals(result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                                    if (cropLauncher != null) {
                                        cropLauncher.launch(new CropImageContractOptions(null, cropOptions));
                                    }
                                } else {
                                    Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                                    activity.startActivity(settingIntent);
                                    return;
                                }
                            } else {
                                if (cropLauncher != null) {
                                    cropLauncher.launch(new CropImageContractOptions(null, cropOptions));
                                }
                            }
                        } else {
                            // An empty denied message suppresses the dialog, so the refusal passes
                            // without any feedback.
                            String reqCameraTxt = messages.getDeniedMessage();
                            if (!reqCameraTxt.isEmpty()) {
                                View contentserrorpermission = View.inflate(activity, R.layout.v_content_error_permission, null);

                                TextView txtReqCamera = (TextView) contentserrorpermission.findViewById(R.id.dialog_text);
                                txtReqCamera.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(reqCameraTxt, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(reqCameraTxt));
                                // Html.fromHtml returns a Spanned, which the link listener relies
                                // on when it casts the TextView's text.
                                txtReqCamera.setOnTouchListener(createLinkTouchListener(txtReqCamera));

                                new ThemedAlertBuilder(activity)
                                        .setCancelable(false)
                                        .setTitle(R.string.permission_title)
                                        .setView(contentserrorpermission)
                                        .setNegativeButton(R.string.btn_cancel, (d, w) -> {
                                        })
                                        .setPositiveButton(R.string.button_setting, (d, w) -> {
                                            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the
                                            // settings screen out of the back stack and the recent
                                            // apps list once the user leaves it.
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            activity.startActivity(intent);
                                        })
                                        .show();
                            }
                        }
                    }
                });
            } catch (IllegalStateException ignored) {
                cropLauncher = null;
                permissionLauncher = null;
            }
        }
    }

    /**
     * Deletes any existing file at path/name.jpg and falls back to a timestamped name if that
     * fails, e.g. path "/p" and name "ktp" give "/p/ktp.jpg", or "/p/ktp-<millis>.jpg" when the
     * old file can't be removed. Only the File object is built; nothing is created on disk.
     */
    public static File createJpegFile(String path, String name) {
        File file = new File(path + File.separator + name + ".jpg");
        if (file.exists()) {
            if (!file.delete()) {
                file = new File(path + File.separator + name + "-" + new Date().getTime() + ".jpg");
            }
        }
        return file;
    }

    /**
     * Shows the cropped image for confirmation; imgType is "ktp" or "selfie" and selects both the
     * upload endpoint and which capture the "Ulangi" button restarts.
     */
    private void showImagePreview(final Bitmap imgBitmap, final String imgType) {
        SubsamplingScaleImageView imgView = new SubsamplingScaleImageView(activity);
        imgView.setZoomEnabled(true);
        LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        imgView.setLayoutParams(imgViewParams);
        imgView.setImage(ImageSource.bitmap(imgBitmap));
        new ThemedAlertBuilder(activity)
                .setView(imgView)
                .setCancelable(false)
                .setPositiveButton(R.string.upload, (d, w) -> {
                    uploadPhoto(imgBitmap, imgType);
                })
                .setButtonText("Ulangi", (d, w) -> {
                    if (imgType.equals("ktp")) {
                        takePhotoKTP();
                    } else if (imgType.equals("selfie")) {
                        takePhotoSelfie();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {

                })
                .show();
    }

    /**
     * Returns a touch listener for handling link clicks in a TextView.
     */
    private View.OnTouchListener createLinkTouchListener(final TextView textView) {
        // Maps the touch point to a character offset and looks for a URLSpan covering that offset.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                CharSequence text = textView.getText();
                final Spanned spanned = (Spanned) text;
                int offset = prefs.getOffsetForPoint(textView, event.getX(), event.getY());
                URLSpan[] urlSpan = spanned.getSpans(offset, offset, URLSpan.class);
                if (urlSpan.length > 0) {
                    // Two link values are handled in-app: "tos" opens the terms dialog and
                    // "privacy-policy" the web view dialog, both with empty accept and decline
                    // handlers; any other URL goes to the shared URL handler.
                    if (urlSpan[0].getURL().equals("tos")) {
                        TermsDialog dialog = new TermsDialog(activity, true);
                        dialog.setListener(new TermsDialog.Listener() {
                            @Override
                            public void onAccept() {

                            }

                            @Override
                            public void onDecline() {

                            }
                        });
                        dialog.show();
                    } else if (urlSpan[0].getURL().equals("privacy-policy")) {
                        WebViewDialog webViewDialog = new WebViewDialog(activity, true);
                        webViewDialog.setListener(new WebViewDialog.WebDialogListener() {
                            @Override
                            public void onAccept() {

                            }

                            @Override
                            public void onDecline() {

                            }
                        });
                        webViewDialog.show();
                    } else {
                        prefs.handleUrl(urlSpan[0].getURL());
                    }
                    // On a link, returning false leaves the event to the TextView; touches away
                    // from any link are consumed by returning true.
                    return false;
                } else {
                    return true;
                }
            }
        };
    }

    /**
     * jenis becomes both the uploaded file name and the endpoint suffix, e.g. "ktp" posts ktp.jpg
     * to verification/send/ktp.
     */
    private void uploadPhoto(Bitmap bitmap, String jenis) {
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.text_loading_uploading))
                .setCancelable(false)
                .build();
        dialog.show();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole bitmap is compressed in memory at JPEG quality 50 before being attached.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        byte[] byteArray = out.toByteArray();

        // The username and token travel as form fields beside the image, not as headers.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", jenis + ".jpg", RequestBody.create(MediaType.parse("image/jpeg"), byteArray))
                .addFormDataPart("auth_username", prefs.getUsername())
                .addFormDataPart("auth_token", prefs.getToken())
                .build();

        Request request = new Request.Builder()
                .url(prefs.buildApiUrl("verification/send/" + jenis))
                .post(requestBody)
                .build();

        // enqueue returns at once; UploadCallback dismisses the dialog created here when the call
        // completes or fails.
        Call call = new OkHttpClient().newCall(request);
        call.enqueue(new UploadCallback(WebBridge.this, dialog));
    }

    /**
     * Returns this so it can be chained after the constructor; until it is called, contact picks
     * and calendar choices are not written into any page and successful uploads reload nothing.
     */
    public WebBridge setWebView(WebView w) {
        webView = w;
        return this;
    }

    /**
     * Methods with this annotation are callable from page JavaScript and run on a WebView
     * background thread, which is why the methods that touch the UI post their work through
     * runOnUiThread.
     */
    @JavascriptInterface
    public void blogSinglePostPage(int blogId) {
        Intent intent = new Intent(activity, BlogSinglePostActivity.class);
        intent.putExtra("id", blogId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void depositDetailsPage(int id) {
        Intent intent = new Intent(activity, DepositDetailsActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void download(String urlString, String filename) {
        activity.runOnUiThread(() -> new DownloadHelper(activity, urlString, filename).startDownload());
    }

    @JavascriptInterface
    public void editPin() {
        this.activity.runOnUiThread(() -> new PinDialogHelper(activity).show2());
    }

    @JavascriptInterface
    public void exitApp() {
        ExitActivity.exitApp(activity);
    }

    /**
     * Closes only this activity, unlike exitApp.
     */
    @JavascriptInterface
    public void finish() {
        activity.finish();
    }

    @JavascriptInterface
    public String getAppPackageName() {
        return "com.example.wallet";
    }

    @JavascriptInterface
    public String getAppVersionName() {
        return "25.07.11";
    }

    @JavascriptInterface
    public String getBackgroundColor() {
        @SuppressLint("ResourceType") String bgColor = this.activity.getResources().getString(R.color.primaryBackgroundColor);
        // Drops the leading '#' and the alpha byte of "#AARRGGBB"
        return "#" + bgColor.substring(3);
    }

    @JavascriptInterface
    public void getContact(String fieldId) {
        pickContact(fieldId);
    }

    @JavascriptInterface
    public void getFavoriteContact(String fieldId) {
        pickFavoriteContact(fieldId);
    }

    @JavascriptInterface
    @SuppressLint("Range")
    public String getFavorites() {
        JSONArray result = new JSONArray();

        AddressDatabaseHelper databaseHelper = new AddressDatabaseHelper(activity);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // Rows come ordered by last_order, with id descending as the tie-breaker; only voucher_id
        // values are returned, as a JSON array string such as "[12,7]".
        Cursor cursor = db.rawQuery("select * from favorites order by last_order, id desc", null);
        int totalNumber = cursor.getCount();
        // With zero rows moveToFirst fails, but the loop body then never runs, so "[]" is
        // returned.
        cursor.moveToFirst();

        for (int i = 0; i < totalNumber; i++) {
            int voucherId = cursor.getInt(cursor.getColumnIndex("voucher_id"));
            result.put(voucherId);

            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return result.toString();
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return 250711;
    }

    @JavascriptInterface
    public String getLatitude() {
        // Both coordinates are stored as strings by setLatLong; an empty string means none has
        // been saved yet.
        SharedPreferences preferences = AppManager.getInstance(activity).getPrefs();
        return preferences.getString("latitude", "");
    }

    @JavascriptInterface
    public String getLongitude() {
        SharedPreferences preferences = AppManager.getInstance(activity).getPrefs();
        return preferences.getString("longitude", "");
    }

    @JavascriptInterface
    public String getPrimaryColor() {
        @SuppressLint("ResourceType") String bgColor = this.activity.getResources().getString(R.color.primaryColor);
        // Same trimming as getBackgroundColor, e.g. a resource string "#FF336699" becomes
        // "#336699".
        return "#" + bgColor.substring(3);
    }

    @JavascriptInterface
    public void hideLoadingBar() {
        this.activity.runOnUiThread(() -> {
            // Only a bar that is showing is dismissed and the reference is cleared either way, so
            // calling this with no bar open has no visible effect.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        });
    }

    @JavascriptInterface
    public boolean isDarkMode() {
        return AppManager.getInstance(activity).isDarkMode();
    }

    @JavascriptInterface
    public void loginPage() {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void logout() {
        activity.runOnUiThread(() -> LogoutHelper.showLogoutConfirm(activity));
    }

    @JavascriptInterface
    public void openURL(String href) {
        href = prefs.ensureAbsoluteUrl(href);
        prefs.handleUrl(href);
    }

    /**
     * The overloads differ only in how many extras they add to the order intent; each longer one
     * adds one more key on top of the shorter one's.
     */
    @JavascriptInterface
    public void orderPage(String productId) {
        Intent intent = AppManager.getInstance(activity).createOrderIntent();
        intent.putExtra("product_id", productId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId) {
        Intent intent = AppManager.getInstance(activity).createOrderIntent();
        intent.putExtra("product_id", productId);
        intent.putExtra("provider_id", providerId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId, String phone) {
        Intent intent = AppManager.getInstance(activity).createOrderIntent();
        intent.putExtra("product_id", productId);
        intent.putExtra("provider_id", providerId);
        intent.putExtra("phone", phone);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId, String phone, String customerId) {
        Intent intent = AppManager.getInstance(activity).createOrderIntent();
        intent.putExtra("product_id", productId);
        intent.putExtra("provider_id", providerId);
        intent.putExtra("phone", phone);
        intent.putExtra("customer_id", customerId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void pickContact(String fieldId) {
        this.targetFieldId = fieldId;
        // The target field is recorded even when the activity can't pick contacts, in which case
        // nothing else happens.
        if (!(activity instanceof ContactPickerActivity)) return;
        this.activity.runOnUiThread(() -> ((ContactPickerActivity) activity).openPicker(
                (number, name, carrier) -> {
                    // Only the picked number is written; name and carrier are ignored.
                    // targetFieldId is read when the pick completes, so it reflects the latest
                    // pickContact or showCalendar call.
                    if (targetFieldId != null && webView != null) {
                        // JSONObject.quote turns the id and number into quoted, escaped JavaScript
                        // string literals, and the change event lets the page's listeners see the
                        // new value.
                        webView.loadUrl("javascript:(function(){var e = document.getElementById(" + JSONObject.quote(targetFieldId) + "); e.value = " + JSONObject.quote(number) + ";e.dispatchEvent(new Event('change'));})()");
                    }
                }
        ));
    }

    @JavascriptInterface
    public void pickFavoriteContact(String fieldId) {
    }

    @JavascriptInterface
    public void productDetailsPage(int productId) {
        Intent intent = new Intent(activity, ProductDetailsActivity.class);
        intent.putExtra("id", productId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void setLatLong(String lat, String lng) {
        // apply writes asynchronously; both keys are replaced together, even when one value is
        // empty.
        AppManager.getInstance(activity).getPrefs().edit()
                .putString("latitude", lat).putString("longitude", lng).apply();
    }

    @JavascriptInterface
    public void shareBase64Image(String base64Image) {
        Intent intent = new Intent(this.activity, ShareActivity.class);
        intent.putExtra("base64img", base64Image);
        intent.setType("text/plain");
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void showAlert(String title, String content) {
        this.activity.runOnUiThread(() -> new ThemedAlertBuilder(activity)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(content)
                .setPositiveButton(R.string.btn_ok, (d, w) -> {
                })
                .show());
    }

    @JavascriptInterface
    public void showBase64ImageDialog(String base64Image) {
        showImageBase64Dialog(base64Image);
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String content) {
        // Posts to the UI thread and calls the three-argument overload, which posts again; this
        // sheet can always be closed by the user.
        this.activity.runOnUiThread(() -> showBottomSheetDialog(title, content, true));
    }

    @JavascriptInterface
    public void showCalendar(String targetFieldId) {
        this.targetFieldId = targetFieldId;
        this.activity.runOnUiThread(() -> {
            CalendarView calendarView = new CalendarView(activity);

            Dialog dialog = new ThemedAlertBuilder(activity).setView(calendarView).create();
            // The date listener is attached once the dialog is shown; the first day picked fills
            // the field and closes the dialog.
            dialog.setOnShowListener(dialogInterface -> calendarView.setOnDateChangeListener((calendar, year, month, dayOfMonth) -> {

                String day = String.valueOf(dayOfMonth);
                // CalendarView months are zero-based, so 1 is added; day and month are then
                // zero-padded, e.g. dayOfMonth 5 with month 0 yields "05-01-" followed by the
                // year.
                String monthStr = String.valueOf(month + 1);
                String yearStr = String.valueOf(year);

                if (day.length() == 1) {
                    day = "0" + day;
                }

                if (monthStr.length() == 1) {
                    monthStr = "0" + monthStr;
                }

                String date = day + "-" + monthStr + "-" + yearStr;
                if (webView != null) {
                    // this.targetFieldId is read at selection time rather than captured, so a
                    // pickContact call in between changes which field receives the date.
                    webView.loadUrl("javascript:(function(){var e = document.getElementById(" + JSONObject.quote(this.targetFieldId) + "); e.value = " + JSONObject.quote(date) + ";e.dispatchEvent(new Event('change'));})()");
                }
                dialog.dismiss();
            }));

            dialog.show();
        });
    }

    @JavascriptInterface
    public void showImageBase64Dialog(String base64ImageSrc) {
        this.activity.runOnUiThread(() -> {
            SubsamplingScaleImageView imgView = new SubsamplingScaleImageView(activity);
            imgView.setZoomEnabled(true);
            LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            imgView.setLayoutParams(imgViewParams);

            // Base64.DEFAULT accepts line breaks in the input; a malformed string throws
            // IllegalArgumentException here on the UI thread.
            byte[] decodedString = Base64.decode(base64ImageSrc, Base64.DEFAULT);

            // Glide decodes the bytes asynchronously; the dialog below opens right away and the
            // image appears once ImageLoadTarget receives it.
            Glide.with(activity.getApplicationContext())
                    .load(decodedString)
                    .into(new ImageLoadTarget(WebBridge.this, imgView));

            new ThemedAlertBuilder(activity)
                    .setView(imgView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_ok, (d, w) -> {
                    })
                    .show();
        });
    }

    @JavascriptInterface
    public void showLoadingBar(String text) {
        this.activity.runOnUiThread(() -> {
            // A bar already on screen is replaced rather than stacked, so loadingDialog always
            // points at the newest one.
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(text)
                    .setCancelable(false)
                    .build();
            loadingDialog.show();
        });
    }

    @JavascriptInterface
    public void showToast(String type, String text) {
        // Unknown types fall through to the default style; a null type throws NullPointerException
        // from the string switch.
        switch (type) {
            case "success": {
                ToastHelper.make(this.activity, text, Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                break;
            }

            case "info": {
                ToastHelper.make(this.activity, text, Toast.LENGTH_SHORT, ToastHelper.INFO).show();
                break;
            }

            case "error": {
                ToastHelper.make(this.activity, text, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                break;
            }

            case "warning": {
                ToastHelper.make(this.activity, text, Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
                break;
            }

            default: {
                ToastHelper.make(this.activity, text, Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
                break;
            }
        }
    }

    @JavascriptInterface
    @SuppressLint("ClickableViewAccessibility")
    public void takePhotoKTP() {
        // Set before posting, so the permission and crop callbacks, which fire later, know which
        // photo is being captured.
        photoType = ktpPhotoType;
        activity.runOnUiThread(() -> {
            // With every permission already held, cropping starts straight away; otherwise a
            // rationale dialog comes first, and only its allow button requests permissions, whose
            // result continues in the callback registered in the constructor.
            if (prefs.hasPermissions(permissions)) {
                if (cropLauncher != null) {
                    cropLauncher.launch(new CropImageContractOptions(null, cropOptions));
                }
            } else {
                // Without a registered permission launcher nothing is shown at all.
                if (permissionLauncher != null) {
                    String reqCameraTxt = messages.getRationaleMessage();

                    View contentserrorpermission = View.inflate(activity, R.layout.v_content_error_permission, null);
                    TextView txtReqCamera = (TextView) contentserrorpermission.findViewById(R.id.dialog_text);
                    txtReqCamera.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(reqCameraTxt, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(reqCameraTxt));
                    txtReqCamera.setOnTouchListener(createLinkTouchListener(txtReqCamera));

                    new ThemedAlertBuilder(activity)
                            .setCancelable(false)
                            .setTitle(R.string.permission_title)
                            .setView(contentserrorpermission)
                            .setNegativeButton(R.string.btn_cancel, (d, w) -> {
                            })
                            .setPositiveButton(R.string.button_allow, (d, w) -> permissionLauncher.launch(permissions))
                            .show();
                }
            }
        });
    }

    @JavascriptInterface
    @SuppressLint("ClickableViewAccessibility")
    public void takePhotoSelfie() {
        // The same camera and crop path as the KTP photo; the crop result is read as the selfie.
        takePhotoKTP();
        // Overwrites the 1 set by takePhotoKTP; the callbacks read photoType only when their
        // results arrive, which is after this assignment, so they see 2.
        photoType = selfiePhotoType;
    }

    @JavascriptInterface
    public void transactionDetailsPage(int trxId) {
        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
        intent.putExtra("id", trxId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void showAlert(String title, String content, String type) {
        this.activity.runOnUiThread(() -> {
            // Type strings map to 0 success, 1 warning, 2 error and 3 info; anything else keeps
            // -1, which, like 3, takes the default branch below with the brand colour and bell
            // icon.
            int alertType = -1;

            View alertView = View.inflate(this.activity, R.layout.alert_dialog, null);
            RelativeLayout titleLayout = alertView.findViewById(R.id.dialog_header_holder);
            TextView titleView = (TextView) alertView.findViewById(R.id.dialog_title_text);
            TextView contentView = (TextView) alertView.findViewById(R.id.dialog_text);

            switch (type) {
                case "info": {
                    alertType = 3;
                    break;
                }

                case "error": {
                    alertType = 2;
                    break;
                }

                case "warning": {
                    alertType = 1;
                    break;
                }

                case "success": {
                    alertType = 0;
                    break;
                }
            }

            titleView.setText(title);
            // The shared layout's title image and left button are hidden; only the icon and title
            // text are used.
            alertView.findViewById(R.id.dialog_title_image).setVisibility(View.GONE);
            ImageView typeIcon = alertView.findViewById(R.id.dialog_title_icon);

            switch (alertType) {
                case 0: {
                    titleLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.alert_success_primary_main));
                    typeIcon.setImageResource(R.drawable.ic_check);
                    break;
                }

                case 1: {
                    titleLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.alert_warning_primary_main));
                    typeIcon.setImageResource(R.drawable.ic_exclamation_triangle);
                    break;
                }

                case 2: {
                    titleLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.alert_error_primary_main));
                    typeIcon.setImageResource(R.drawable.ic_baseline_close_24);
                    break;
                }

                default: {
                    titleLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.brand_primary));
                    typeIcon.setImageResource(R.drawable.ic_bell);
                    break;
                }
            }

            contentView.setText(content);
            alertView.findViewById(R.id.dialog_title_leftbutton).setVisibility(View.GONE);

            new ThemedAlertBuilder(this.activity)
                    .setView(alertView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_ok, (d, w) -> {
                    })
                    .show();
        });
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String content, boolean dismissible) {
        this.activity.runOnUiThread(() -> {
            View view = View.inflate(this.activity, R.layout.v_html_dialog, null);
            final boolean dismissible_ = dismissible;
            ImageButton close = view.findViewById(R.id.close_button);
            TextView titleView = (TextView) view.findViewById(R.id.dialog_title_text);
            titleView.setText(title);
            WebView wv = view.findViewById(R.id.dialog_webview);
            // Links inside the sheet's HTML do not navigate the embedded WebView.
            wv.setWebViewClient(new UrlOverrideClient(WebBridge.this));
            // Inside the lambda, this still refers to the enclosing WebBridge, which is handed to
            // loadHtml along with the HTML content.
            WebBridge.this.prefs.loadHtml(WebBridge.this.activity, wv, content, this);
            BottomSheetDialog sheetDialog = new BottomSheetDialog(WebBridge.this.activity);
            // When not dismissible, back presses and outside taps don't close the sheet, and the
            // close button exits the app instead.
            sheetDialog.setCancelable(dismissible);
            sheetDialog.setContentView(view);
            sheetDialog.setOnShowListener(dialog -> {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // Setting the peek height to the content view's height lets the collapsed
                    // sheet open at the content's full height.
                    behavior.setPeekHeight(view.getHeight());
                }
                // The listener is attached on show and reads dismissible_ to choose between
                // closing the sheet and exiting the app.
                close.setOnClickListener(v1 -> {
                    if (dismissible_) {
                        bottomSheetDialog.dismiss();
                    } else {
                        ExitActivity.exitApp(activity);
                    }
                });
            });
            sheetDialog.show();
        });
    }
}
