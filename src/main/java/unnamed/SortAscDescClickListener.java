package unnamed;

import android.view.View;

import com.velrinex.mobiletopographergis.CustomViews.FileManagerView;

import java.io.File;

/**
 * Toggles a FileManagerView's sort direction (0 ascending, 1 descending), relists the folder and
 * turns the button.
 */
public class SortAscDescClickListener implements View.OnClickListener {
    public final FileManagerView view;

    public SortAscDescClickListener(FileManagerView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sortAscDesc = view.sortAscDesc == 0 ? 1 : 0;
        view.populateList(new File(view.path.toString()), true);
        view.updateViews();
        v.startAnimation(view.rotateAnimation);
    }
}
