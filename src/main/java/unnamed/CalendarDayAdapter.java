/*
 * Maps RecyclerView positions to consecutive day values that start at the offset read from
 * calendar.H3().m().f, and takes the item count from calendar.H3().n(). Both come from the held
 * MaterialCalendar on every call, so the adapter keeps no range of its own. z inflates one
 * TextView per item and wraps it in a DayViewHolder. x routes binding to bindDayView, which turns
 * the position back into a value with toDayNumber before filling the text.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialCalendar;

import java.util.Calendar;
import java.util.Locale;

public class CalendarDayAdapter extends RecyclerView.h {

    public final MaterialCalendar calendar;

    public CalendarDayAdapter(MaterialCalendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Inflates without attaching to the parent, because the RecyclerView adds the item view
     * itself; the layout's root must be a TextView or the cast fails.
     */
    @Override
    public DayViewHolder z(ViewGroup parent, int viewType) {
        TextView textView =
                (TextView)
                        LayoutInflater.from(parent.getContext())
                                .inflate(fu0.y, parent, false);
        return new DayViewHolder(textView);
    }

    @Override
    public void x(RecyclerView.f0 holder, int position) {
        bindDayView((DayViewHolder) holder, position);
    }

    public void bindDayView(DayViewHolder holder, int position) {
        // The value shown is the offset plus the position, so position 0 always shows the first
        // value of the range.
        int day = toDayNumber(position);
        // Formats with the default locale, so the digits follow the device's number system rather
        // than always being ASCII.
        holder.dayText.setText(String.format(Locale.getDefault(), "%d", day));
        View dayText = holder.dayText;
        dayText.setContentDescription(zn.e(dayText.getContext(), day));
        sc style = calendar.I3();
        Calendar current = ce1.i();
        // Style f is chosen only when the value equals the current year from ce1.i(); every other
        // value gets style d.
        rc calendarItemStyle =
                current.get(Calendar.YEAR) == day ? style.f : style.d;
        calendar.K3();
        throw null;
    }

    @Override
    public int j() {
        return this.calendar.H3().n();
    }

    /**
     * Inverse of toDayNumber: with an offset of 2000, the value 2005 maps back to index 5, and
     * toDayNumber(5) gives 2005 again.
     */
    public int toIndex(int dayNumber) {
        return dayNumber - calendar.H3().m().f;
    }

    public int toDayNumber(int index) {
        return calendar.H3().m().f + index;
    }

    public static class DayViewHolder extends RecyclerView.f0 {
        public final TextView dayText;

        public DayViewHolder(TextView dayTextView) {
            super(dayTextView);
            dayText = dayTextView;
        }
    }
}
