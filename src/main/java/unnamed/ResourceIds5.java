/*
 * Holds the info-window dialog layout view id as a static constant.
 */
package unnamed;

import com.velrinex.mobiletopographergis.R;

public abstract class ResourceIds5
{

    public static final int INFO_WINDOW_LAYOUT = R.id.info_window_dialog_layout;

}
