package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.velrinex.mobiletopographergis.CustomViews.FileManagerView;

import java.io.File;

/**
 * Opens the storage chosen in a FileManagerView's spinner. The first selection keeps the path (or
 * the subpath under the chosen storage) given in the view's attributes.
 */
public class StorageSelectedListener implements AdapterView.OnItemSelectedListener {
    public final FileManagerView view;

    public StorageSelectedListener(FileManagerView view) {
        this.view = view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        File root = view.storageRoots[position].file;
        if (view.hasPath && (view.path.length() > 0 || view.subpath.length() > 0)) {
            if (view.subpath.length() > 0 && root != null)
                view.path = root + File.separator + view.subpath;
        } else if (root != null) {
            view.path = root.toString();
        }
        view.hasPath = false;
        view.populateList(new File(view.path.toString()), true);
        view.updateViews();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
