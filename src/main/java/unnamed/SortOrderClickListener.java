package unnamed;

import android.view.View;

import com.velrinex.mobiletopographergis.CustomViews.FileManagerView;

import java.io.File;

/**
 * Cycles a FileManagerView's sort order (0 name, 1 contents, 2 date) and relists the folder.
 */
public class SortOrderClickListener implements View.OnClickListener {
    public final FileManagerView view;

    public SortOrderClickListener(FileManagerView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (++view.sortOrder > 2)
            view.sortOrder = 0;
        view.populateList(new File(view.path.toString()), true);
        view.updateViews();
    }
}
