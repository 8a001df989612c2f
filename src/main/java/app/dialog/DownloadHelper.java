/*
 * Downloads a URL into a per-app folder under the public Downloads directory through the system
 * DownloadManager, then opens the file with a viewer. startDownload first works out the target
 * path. Unless redownload is set, it scans successful downloads for a file in that folder whose
 * name starts with fileName's part before the first dot, and offers to download again or view that
 * file. Otherwise it enqueues a request and shows a progress dialog whose background thread polls
 * the download every 200 ms, updates the bar on the UI thread and opens the file one second after
 * success. Only the earlier-copy dialog's positive button sets redownload, and nothing clears it,
 * so later calls on the same helper skip the scan.
 */
package app.dialog;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.w38s.R;

import java.io.File;

public class DownloadHelper {

    private final Activity activity;
    private final String url;
    private final String fileName;
    /**
     * When true, startDownload skips the search for an earlier copy; it stays true for the rest of
     * this helper's life.
     */
    private boolean redownload;
    /**
     * Newest matching earlier download found by the scan and read by the view-file button; cleared
     * at the start of every startDownload call.
     */
    private File downloadedFile;

    public DownloadHelper(Activity activity, String url, String fileName) {
        this.activity = activity;
        this.url = url;
        this.fileName = fileName;
        redownload = false;
    }

    public void startDownload() {

        downloadedFile = null;

        String separator = File.separator;
        File sfile;
        // Target folder is Downloads plus the app name; mkdir creates only this last level.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + separator + activity.getString(R.string.app_name));

        // If the app folder is missing and cannot be created, the file goes straight into
        // Downloads; in every other case it goes into the app folder.
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                sfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + separator + fileName);
            } else {
                sfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + separator + activity.getString(R.string.app_name) + separator + fileName);
            }
        } else {
            sfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + separator + activity.getString(R.string.app_name) + separator + fileName);
        }

        DownloadManager mgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        if (!redownload) {
            // Look for the newest earlier download of this file in the same folder
            DownloadManager.Query successQuery = new DownloadManager.Query();
            successQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor c = mgr.query(successQuery);
            int count = c.getCount();
            // The loop runs exactly count times, so an empty cursor is never read even though
            // moveToFirst fails.
            c.moveToFirst();

            long tmp = 0;
            for (int i = 0; i < count; i++) {
                Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                if (uri != null) {
                    if (uri.getPath() != null) {
                        File file = new File(uri.getPath());
                        if (file.getParent() != null) {
                            // Any literal %20 in the stored parent path is read as a space before
                            // comparing, so an app folder name with spaces can still match the
                            // target folder.
                            if (file.getParent().replace("%20", " ").equals(sfile.getParent())) {
                                // Matches on the prefix before the first dot: for report.pdf, both
                                // report-1.pdf and report.txt count, and a fileName starting with
                                // a dot gives an empty prefix that matches every file in the
                                // folder.
                                if (file.getName().startsWith(fileName.split("\\.")[0])) {
                                    // tmp starts at 0 and keeps the newest lastModified seen; a
                                    // file that no longer exists reports 0 and so is never chosen.
                                    if (tmp < file.lastModified()) {
                                        tmp = file.lastModified();
                                        downloadedFile = file;
                                    }
                                }
                            }
                        }
                    }
                }
                c.moveToNext();
            }
            c.close();

            // A match shows a choice instead of downloading: the positive button sets redownload
            // and calls startDownload again, which skips this scan and enqueues; the negative
            // button opens the existing file.
            if (downloadedFile != null) {
                new ThemedAlertBuilder(activity).setTitle("Download").setMessage("File sebelumnya sudah diunduh, apakah kamu ingin mengunduh ulang?").setPositiveButton("Unduh Ulang", (dialogInterface, i) -> {
                    redownload = true;
                    startDownload();
                }).setNegativeButton("Lihat File", (dialogInterface, i) -> {
                    // The authority is the package name plus .provider and must match a
                    // FileProvider declared for the app; the MIME type comes from that provider,
                    // and the read flag lets the viewer open the content URI.
                    Uri pdfUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", downloadedFile);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfUri, activity.getContentResolver().getType(pdfUri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                }).show();
                // Nothing is enqueued while the choice is pending; the dialog's buttons decide
                // what happens next.
                return;
            }
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Lets the media scanner index the finished file.
        request.allowScanningByMediaScanner();
        request.setTitle(fileName);
        // The system notification stays visible while running and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The download is written to the path chosen above, so a fallback to Downloads also
        // applies here.
        request.setDestinationUri(Uri.fromFile(sfile));

        // This id is the only handle the polling thread uses to find the download.
        long i = mgr.enqueue(request);

        View view = View.inflate(activity, R.layout.download_progress, null);
        ProgressBar pb = view.findViewById(R.id.progress);
        TextView value = view.findViewById(R.id.txt_value);
        value.setText("0%");
        pb.setProgress(0);

        ThemedAlertBuilder builder = new ThemedAlertBuilder(activity);
        builder.setView(view);
        // Cancelable, so the user can close the dialog; the download keeps running in the manager
        // and only the polling stops.
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();

        // Polling starts only once the dialog is shown, so isShowing is true on the thread's first
        // pass.
        dialog.setOnShowListener(dialogInterface -> {
            // Poll the download progress until it completes or the dialog is closed
            Thread thread = new Thread(() -> {
                boolean downloading = true;
                while (downloading) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(i);

                    Cursor cursor = mgr.query(q);
                    // No row for the id means the manager no longer has this download, so the
                    // dialog closes and polling ends.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        activity.runOnUiThread(dialog::dismiss);
                        break;
                    }
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    // On success the viewer is opened only if the dialog is still up, and the loop
                    // ends either way.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        if (dialog.isShowing()) {
                            Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                            if (uri != null) {
                                if (uri.getPath() != null) {
                                    // The Handler is created inside runOnUiThread so it uses the
                                    // main looper; the 1000 ms delay keeps the dialog up after the
                                    // final progress update below is posted.
                                    activity.runOnUiThread(() -> new Handler().postDelayed(() -> {
                                        dialog.dismiss();
                                        Uri pdfUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(uri.getPath()));
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setDataAndType(pdfUri, activity.getContentResolver().getType(pdfUri));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        activity.startActivity(intent);
                                    }, 1000));
                                }
                            }
                        }
                        downloading = false;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // Failure closes the dialog and shows a short toast only if the user has
                        // not already closed it.
                        activity.runOnUiThread(() -> {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                                Toast.makeText(activity, "Unduhan gagal", Toast.LENGTH_SHORT).show();
                            }
                        });
                        downloading = false;
                    }

                    // Widened to long so bytes times 100 cannot overflow; e.g. 512000 of 1024000
                    // bytes gives 50. An unknown or zero total shows 0.
                    int dl_progress = bytes_total > 0 ? (int) ((long) bytes_downloaded * 100L / (long) bytes_total) : 0;
                    // Still posted on the final pass, so the last reading reaches the bar before
                    // the delayed dismiss.
                    activity.runOnUiThread(() -> {
                        if (dialog.isShowing()) {
                            pb.setProgress(dl_progress);
                            value.setText(dl_progress + "%");
                        }
                    });

                    // Closed only after the local URI above has been read from it.
                    cursor.close();

                    try {
                        // 200 ms between polls; an interrupt only cuts this wait short.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }

                    // Closing the dialog ends the loop here, after at most one more query.
                    if (!dialog.isShowing()) {
                        downloading = false;
                    }
                }
            });
            thread.start();
        });

        dialog.show();
    }
}
