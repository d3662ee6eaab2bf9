/*
 * Wraps Android's document pickers (create a document, open documents, pick a directory tree)
 * behind an androidx activity-result launcher and reports the chosen URIs through ResultCallback.
 * A constructor registers a StartActivityForResult launcher on an activity or fragment, and that
 * launcher's callback sends each result through dispatchResult into onActivityResult. configure
 * builds the intent and stores the request code and callback, and launch then starts the intent.
 * The request code is never put into the intent; it is only handed back to the callback so one
 * listener can tell several launchers apart.
 */
package unnamed;

import androidx.documentfile.provider.DocumentFile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.MyApplication;

public class ActivityLauncher {

    /**
     * Used as a prefix inside log messages; the log tag itself is always the application name
     * string.
     */
    public static final String TAG = "qw";

    /**
     * Stays null when the no-argument constructor is used, or when the eight-argument constructor
     * receives a null callback.
     */
    public ActivityResultLauncher<Intent> launcher;

    /**
     * Remains null until configure meets one of its three supported actions; launch tests it
     * before starting anything.
     */
    public Intent intent = null;
    public int requestCode = 0;
    public ResultCallback callback;

    public ActivityLauncher() {
    }

    public ActivityLauncher(ComponentActivity self) {
        this();
        launcher = self.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
            @Override
            public void onActivityResult(Object result) {
                this.handleResult((ActivityResult) result);
            }

            public void handleResult(ActivityResult result) {
                ActivityLauncher.dispatchResult(ActivityLauncher.this, result);
            }
        });
    }

    public ActivityLauncher(Fragment fragment) {
        this();
        this.launcher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
            @Override
            public void onActivityResult(Object result) {
                this.handleResult((ActivityResult) result);
            }

            public void handleResult(ActivityResult it) {
                ActivityLauncher.dispatchResult(ActivityLauncher.this, it);
            }
        });
    }

    public ActivityLauncher(ComponentActivity activity,
                            int requestCode,
                            String activityName,
                            String extraTitle,
                            String extraMimeTypes,
                            Uri extraInitialUri,
                            boolean allowMultiple,
                            ResultCallback callback) {
        // With a null callback this constructor registers nothing and never calls configure, so
        // launcher and intent both stay unset.
        this();
        this.requestCode = requestCode;
        if (callback != null) {
            this.callback = callback;
            this.launcher = activity.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback() {
                        @Override
                        public void onActivityResult(Object result) {
                            this.handleResult((ActivityResult) result);
                        }

                        public void handleResult(ActivityResult result) {
                            ActivityLauncher.dispatchResult(ActivityLauncher.this, result);
                        }
                    });
            // The launcher is registered first so configure only has to build the intent and store
            // the callback.
            configure(requestCode, activityName, extraTitle, extraMimeTypes, extraInitialUri, allowMultiple, callback);
        }
    }

    public void launch() {
        // Without an intent the picker cannot open, so a configured callback receives onCancelled
        // instead and is never left waiting.
        if (intent !=  null) {
            launcher.launch(intent);
        } else {
            Log.e("MobileTopographerGIS", TAG + ".launch(): Extra values not set.");
            if (callback != null) {
                callback.onCancelled(requestCode);
            }
        }
    }

    public final void onActivityResult(ActivityResult result) {
        if (callback != null) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // A single pick arrives as the intent's data URI, and a multi-select arrives as
                // ClipData; if an OK result carries neither, no callback fires.
                if (result.getData().getData() != null) {
                    callback.onUriSelected(result.getData().getData(), requestCode);
                } else if (result.getData().getClipData() != null) {
                    ClipData clipData = result.getData().getClipData();
                    // For example, a ClipData holding three items yields a three-element array,
                    // filled in ClipData order.
                    Uri[] uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                        Log.d("MobileTopographerGIS", TAG + " fileActivityResultLauncher.onActivityResult(): Uri[" + i + "]=" + uris[i]);
                        // These DocumentFile lookups only feed the debug log, and each one queries
                        // the document provider separately.
                        Log.d("MobileTopographerGIS", TAG + " fileActivityResultLauncher.onActivityResult(): Uri[" + i + "] name =" + DocumentFile.fromSingleUri(MyApplication.getAppContext(), uris[i]).getName());
                        Log.d("MobileTopographerGIS", TAG + " fileActivityResultLauncher.onActivityResult(): Uri[" + i + "] type =" + DocumentFile.fromSingleUri(MyApplication.getAppContext(), uris[i]).getType());
                    }
                    callback.onUrisSelected(uris, requestCode);
                }
            } else {
                // Every non-OK result code, including the user backing out, is reported as a
                // cancellation.
                callback.onCancelled(requestCode);
            }
        }
    }

    /**
     * The anonymous callbacks in the constructors call this to reach the enclosing instance's
     * onActivityResult.
     */
    public static void dispatchResult(ActivityLauncher launcher, ActivityResult result) {
        launcher.onActivityResult(result);
    }

    public void configure(int requestCode,
                          String activityName,
                          String extraTitle,
                          String extraMimeTypes,
                          Uri extraInitialUri, boolean allowMultiple,
                          ResultCallback callback) {
        this.requestCode = requestCode;
        this.callback = callback;

        // A switch on a String throws NullPointerException for a null activityName, and an
        // unmatched name leaves intent as it was.
        switch (activityName) {
            case Intent.ACTION_CREATE_DOCUMENT:
                intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (extraMimeTypes == null || extraMimeTypes.isEmpty()) {
                    intent.setType("*/*");
                } else {
                    intent.setType(extraMimeTypes);
                }
                // setFlags replaces any flags already on the intent rather than adding to them.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                if (extraTitle != null && !extraTitle.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_TITLE, extraTitle);
                }
                if (extraInitialUri != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, extraInitialUri);
                }
                break;
            case Intent.ACTION_OPEN_DOCUMENT:
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (extraMimeTypes == null || extraMimeTypes.isEmpty() || extraMimeTypes.indexOf(" ") >= 0) {
                    intent.setType("*/*");
                    if (extraMimeTypes != null && !extraMimeTypes.isEmpty()) {
                        String[] mimeTypes = extraMimeTypes.split(" ");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    }
                } else {
                    intent.setType(extraMimeTypes);
                }
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                if (extraTitle != null && !extraTitle.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_TITLE, extraTitle);
                }

                if (extraInitialUri != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, extraInitialUri);
                }
                // Only the open action sets multi-select; when it is true, several picks come back
                // through ClipData.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                break;
            case Intent.ACTION_OPEN_DOCUMENT_TREE:
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The tree picker gets no MIME type, title or initial location; it only gets these
                // added grant flags.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                break;
            default:
                break;
        }
    }

    /**
     * Each method receives the request code given to configure or to the constructor.
     */
    public interface ResultCallback {
        /**
         * When a single Uri is selected
         */
        void onUriSelected(Uri uri, int requestCode);

        /**
         * When multiple Uris are selected
         */
        void onUrisSelected(Uri[] uris, int requestCode);

        /**
         * When the picker was cancelled or could not be launched
         */
        void onCancelled(int requestCode);
    }
}
