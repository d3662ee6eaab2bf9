/*
 * Shows the app manual in a fullscreen alert dialog, whose WebView loads the viewer page with
 * JavaScript on, and offers a neutral button that downloads the manual PDF into the public
 * Downloads directory. onCreateDialog builds the dialog and its key listener, and onShow then
 * binds the neutral button so a tap starts a DownloadTask. The task works on a background thread,
 * reports progress to the ProgressBar in the downloading layout, and shows a toast with the
 * outcome when it ends. downloadTask and the volatile downloadCancelled flag are shared state: the
 * Back key sets the flag, the worker checks it between steps, and onPostExecute clears
 * downloadTask so another download can start.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import unnamed.MapUtils;

public class HelpDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    /**
     * Used as a prefix in the download task's log messages.
     */
    public final String className = getClass().getName();

    @SuppressWarnings("SpellCheckingInspection")
    public final String viewerUrl = "https://docs.example/app_documentation/web/viewer.html?file=MobileTopographerGIS_Manual.pdf";

    @SuppressWarnings("SpellCheckingInspection")
    public final String manualUrl = "https://docs.example/app_documentation/web/MobileTopographerGIS_Manual.pdf";

    @SuppressWarnings("SpellCheckingInspection")
    public final String manualFileName = "MobileTopographerGIS_Manual.pdf";

    /**
     * Set in onCreateDialog; onShow, setDownloadingVisible and onPreExecute find their views
     * through it, and setDownloadingVisible does nothing while it is null.
     */
    public AlertDialog alertDialog;

    /**
     * Set when a download starts and cleared at the end of onPostExecute; while it is non-null the
     * neutral button ignores taps and the Back key cancels instead of closing.
     */
    public HelpDialogFragment.DownloadTask downloadTask;

    /**
     * Written on the UI thread by the key listener and read on the worker thread, hence volatile;
     * onPreExecute resets it so an earlier cancel does not stop the next download.
     */
    public volatile boolean downloadCancelled = false;

    public HelpDialogFragment() {

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert_Fullscreen);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.help);
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.help_dialog_content, null);
        WebView webView = (WebView) layout.findViewById(R.id.adf_WV_main);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(viewerUrl);
        builder.setView(layout);
        // The handler is empty, so a tap only dismisses the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // No listener yet; onShow attaches the handler once the button exists.
        builder.setNeutralButton(R.string.download, null);
        alertDialog = builder.create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back key cancels a running download instead of closing the dialog
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && (downloadTask != null)) {
                    downloadCancelled = true;
                    return true;
                }
                // Other keys, or Back while no task runs, fall through to the default handling,
                // which closes the dialog on Back.
                return false;
            }
        });
        alertDialog.setOnShowListener(this);
        return alertDialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Replacing the button's own click handler keeps the dialog open during the download, so
        // the progress bar stays visible. A click while a task runs is ignored; otherwise it starts
        // a new task and stores it in downloadTask.
        Button b = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadTask != null) {
                    return;
                }
                downloadTask = new DownloadTask();
                downloadTask.execute(manualUrl);
            }
        });
    }

    /**
     * GONE takes the downloading layout out of the layout entirely rather than leaving blank
     * space.
     */
    public final void setDownloadingVisible(boolean visible) {
        if (alertDialog != null) {
            alertDialog.findViewById(R.id.help_LL_downloading).setVisibility((visible) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ignores null and IOException, so the catch block in doInBackground can close whichever
     * streams were opened without throwing again.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Takes a URL string, publishes progress as pairs of (expected total bytes, bytes so far), and
     * yields a non-null string only on success.
     */
    public class DownloadTask extends AsyncTask<String, Long, String> {

        public ProgressBar progressBar;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            downloadCancelled = false;
            if (alertDialog != null) {
                // Looked up once here on the UI thread; onProgressUpdate skips updates while it is
                // null.
                progressBar = (ProgressBar) alertDialog.findViewById(R.id.help_PB_downloading);
            }
            setDownloadingVisible(true);
        }

        @Override
        public String doInBackground(String... params) {
            InputStream input = null;
            OutputStream output = null;
            try {
                if (downloadCancelled) {
                    return null;
                }
                URL url = new URL(params[0]);
                // This connection is used only to read the content length; the body is fetched
                // through a separate url.openStream below.
                URLConnection connection = url.openConnection();
                connection.connect();
                if (downloadCancelled) {
                    return null;
                }
                // getContentLengthLong needs API 24, so older devices get 0. An unknown length
                // (-1) is replaced by the guess below; for example, a response with no
                // Content-Length header gives a bar maximum of 76000000.
                long contentLength = (Build.VERSION.SDK_INT >= 24)? connection.getContentLengthLong() : 0L;
                if (contentLength == -1L) {
                    contentLength = 76000000L; // If size of file is unknown, guess that is 76MB
                }
                // Sets the bar's maximum and puts progress at zero before any bytes arrive.
                publishProgress(contentLength, 0L);
                input = new BufferedInputStream(url.openStream(), 1024);
                if (downloadCancelled) {
                    input.close();;
                    return null;
                }
                // FileOutputStream creates the file or overwrites an existing one of the same
                // name.
                output = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + manualFileName);
                if (downloadCancelled) {
                    input.close();
                    output.close();
                    return null;
                }
                byte data[] = new byte[1024];
                long totalSize = 0L;
                int count;
                // read returns -1 at end of stream, and each chunk is counted and reported before
                // it is written. For example, reads of 1024, 1024 and 452 bytes report progress of
                // 1024, 2048 and 2500.
                while ((count = input.read(data)) != -1) {
                    // A cancel is noticed only between chunks, so the read already under way
                    // finishes first.
                    if (downloadCancelled) {
                        input.close();
                        output.close();
                        return null;
                    }
                    totalSize += count;
                    publishProgress(contentLength, totalSize);
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // The returned URL only marks success; onPostExecute never uses its value.
                return viewerUrl;
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", className + " DownloadFromURL_AT.doInBackground(): " + e.getMessage());
                closeQuietly(input);
                closeQuietly(output);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Long... values) {
            if (progressBar != null) {
                // Runs on the UI thread with the pairs from publishProgress; both long values are
                // narrowed to int for the ProgressBar.
                progressBar.setMax((int) values[0].longValue());
                progressBar.setProgress((int) values[1].longValue());
            }
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread: hides the progress layout, then shows a toast for success,
            // cancellation or error.
            setDownloadingVisible(false);
            try {
                if (result != null) {
                    MapUtils.showToastResource(getContext(), R.drawable.ic_action_download, R.string.manualdownloaded, Toast.LENGTH_LONG);
                } else {
                    if (downloadCancelled) {
                        MapUtils.showToastResource(getContext(), R.drawable.ic_action_download, R.string.downloadingmanualcancelled, Toast.LENGTH_LONG);
                    } else {
                        MapUtils.showToastResource(getContext(), R.drawable.ic_action_download, R.string.errordownloadingmanual, Toast.LENGTH_LONG);
                    }
                }
            } catch (NullPointerException e) {
                Log.e("MobileTopographerGIS", className + " DownloadFromURL_AT.onPostExecute(): " + e.getMessage());
            }
            // Cleared last, so the neutral button accepts a new download and Back closes the
            // dialog again.
            downloadTask = null;
        }

    }

}
