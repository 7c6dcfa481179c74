/*
 * Reacts to system download broadcasts by looking up the download's local file and opening it with
 * the package-archive type. onReceive first stores the DownloadManager service in a field, and the
 * query helpers depend on that field to read one column of the row matching the id. A completed
 * download is opened only when SdkConfig.ready is true, while a tapped notification is opened only
 * when the recorded status is successful. Failures in lookup or launch are swallowed, so a bad
 * broadcast does not crash the receiver.
 */
package tw.drateria.adwall.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.util.StringUtil;

public class DownloadReceiver extends BroadcastReceiver {
    private DownloadManager downloadManager;

    /**
     * Returns the named column of the first matching row, or null when no row matches; the finally
     * block closes the cursor even if the query or read throws.
     */
    private String queryString(long id, String key) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        String res = null;
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                res = cursor.getString(cursor.getColumnIndex(key));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    private void openDownloadedFile(Context context, long downloadId) {
        try {
            String targetFileName = queryString(downloadId, DownloadManager.COLUMN_LOCAL_FILENAME);
            if (!StringUtil.isEmpty(targetFileName)) {
                File targetFile = new File(targetFileName);

                if (targetFile.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(targetFile), "application/vnd.android.package-archive");
                    // NEW_TASK is required because a receiver's context is not an Activity, and
                    // starting an activity from it without this flag throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private int queryInt(long downloadId, String key) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        // -1 remains the result when no row matches, so callers must tell it apart from real
        // status codes.
        int value = -1;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getInt(cursor.getColumnIndex(key));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    private boolean isDownloadSuccessful(long downloadId) {
        int status = getDownloadStatus(downloadId);
        return status == DownloadManager.STATUS_SUCCESSFUL;
    }

    /**
     * 获取下载状态
     *
     * @return DownloadManager 的状态值，查询不到时为 -1
     */
    public int getDownloadStatus(long downloadId) {
        // Usable only after onReceive has stored the download service in downloadManager.
        return queryInt(downloadId, DownloadManager.COLUMN_STATUS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // 0 is the fallback when the extra is missing and is treated as no download at all.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        if (downloadId != 0) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                if (SdkConfig.ready) {
                    openDownloadedFile(context, downloadId);
                }

            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
                if (isDownloadSuccessful(downloadId)) {
                    openDownloadedFile(context, downloadId);
                }
            }
        }
    }
}
