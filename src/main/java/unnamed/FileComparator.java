package unnamed;

import com.velrinex.mobiletopographergis.CustomViews.FileManagerView;

import java.util.Comparator;

/**
 * Orders a FileManagerView's entries: folders before files, then by the view's sort order (0 name,
 * 1 contents, 2 date; ties by name, ignoring case) in the view's direction (0 ascending, 1
 * descending).
 */
public class FileComparator implements Comparator<FileEntry> {
    public final FileManagerView view;

    public FileComparator(FileManagerView view) {
        this.view = view;
    }

    @Override
    public int compare(FileEntry a, FileEntry b) {
        if (a.isDirectory() != b.isDirectory())
            return a.isDirectory() ? -1 : 1;

        int sign = view.getSortAscDesc() == 0 ? 1 : -1;
        int val = 0;
        switch (view.getSortOrder()) {
            case 1:
                val = Long.valueOf(a.getCount()).compareTo(b.getCount()) * sign;
                break;
            case 2:
                val = Long.valueOf(a.getLastModified()).compareTo(b.getLastModified()) * sign;
                break;
        }
        if (val == 0)
            val = a.getName().compareToIgnoreCase(b.getName()) * sign;
        return val;
    }
}
