/*
 * Builds one preference whose summary joins titles taken from a list of preferences. updateSummary
 * walks the list once, collects groups into expandedScreen, skips any entry whose r() result is in
 * that list, and passes the joined text to t0. m() returns the sort key offset by MAX_NORMALIZE.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import java.util.ArrayList;
import java.util.List;

public final class GroupSummaryPreference extends Preference {

   private static final long MAX_NORMALIZE = 1000000L;

   public long sortKey;

   public GroupSummaryPreference( Context context, List<Preference> allPreferences, long sortKey ) {
      super( context );
      initDefaults();
      updateSummary( allPreferences );
      // Example: a sortKey of 5 is stored as 1000005, and m() returns this shifted value.
      this.sortKey = sortKey + MAX_NORMALIZE;
   }

   public final void initDefaults() {
      p0( PreferenceLayouts.button );
      m0( PreferenceDrawables.buttonIcon );
      v0( PreferenceStrings.buttonTitle );
      s0( 999 );
   }

   public final void updateSummary( List<Preference> allPreferences ) {
      List<PreferenceGroup> expandedScreen = new ArrayList<>();

      CharSequence summary = null;

      for( Preference preference : allPreferences ) {
         CharSequence title = preference.B();
         boolean isPreferenceGroup = preference instanceof PreferenceGroup;

         // A titled group is recorded before the skip test, so it still contributes its own title
         // unless it is itself skipped. An untitled group is recorded only when it is skipped.
         if( isPreferenceGroup && !TextUtils.isEmpty( title ) ) expandedScreen.add( (PreferenceGroup)preference );
         if( expandedScreen.contains( preference.r() ) ) {
            // Recording a skipped group makes entries whose r() returns it skipped too, but only
            // for entries that appear later in the list.
            if( isPreferenceGroup ) expandedScreen.add( (PreferenceGroup)preference );
            continue;
         }
         if( !TextUtils.isEmpty( title ) ) {
            // Titles are joined pairwise through summaryJoinFormat: titles A, B, C give
            // format(format(A, B), C). With no titled entries, summary stays null.
            if( summary == null ) summary = title;
            else summary = i().getString( PreferenceStrings.summaryJoinFormat, summary, title );
         }
      }
      t0( summary );
   }

   @Override
   public void P( cr0 holder ) {
      super.P( holder );
      holder.U( false );
   }

   @Override
   public long m() {
      return sortKey;
   }
}
