/*
 * Binds a list of SurveyUnit items to RecyclerView cards that show a label, an icon loaded off the
 * main thread, item counts, dates and a contours check box. Card taps, long presses and choices in
 * the overflow popup menu are passed to listeners set from outside, together with the adapter
 * position. Each holder gets its own copy of the map and details listeners when it is created, so
 * those listeners must be set before holders exist; a later set call reaches only the popup menu.
 * Each bind cancels the holder's previous image task before starting a new one.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;

import java.util.List;

public class SurveyListAdapter extends RecyclerView.Adapter<SurveyListAdapter.SurveyViewHolder>{

	/**
	 * Elements are cast to SurveyUnit when bound; a null list shows zero rows.
	 */
	public List surveys;
	public final Context context;

	public SurveyMenuListener menuListener;
	public MapListener mapListener;
	public DetailsListener detailsListener;
	public final int defaultPosition = -1;

	public interface MapListener {
		void onMapClick(int position, View anchor);
	}

	public interface DetailsListener{
		void onDetailsClick(int position, View anchor);
	}

	public interface SurveyMenuListener {
		/**
		 * Values passed as the what argument of onAdd and onRemove to say which kind of child the
		 * action targets.
		 */
		public static final int SURVEY = 1, ENTITY = 2, SHAPE = 3, POINT = 4, AREA = 5;
		void onAdd(int what, int position);
		void onDelete(int position);
		void onEdit(int position);
		void onExport(int position);
		void onRemove(int what, int position);
		void onTerrain(int position, View anchor);
	}

	/**
	 * Holds the views of one card and sends card clicks and long clicks to its own copies of the
	 * listeners.
	 */
	public static class SurveyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		public TextView label;
		public ImageView icon;
		public LinearLayout container;
		public CardView card;
		public TextView surveysCount, entitiesCount, shapesCount, pointsCount;
		public TextView createdLabel, modifiedLabel;
		public AppCompatCheckedTextView contoursCheckBox;

		public ImageLoadTask loadTask;
		public int boundPosition = -1;
		/**
		 * Top margin from the inflated layout, kept so that bindSurvey can restore it on a
		 * recycled holder that was previously row 0.
		 */
		public int defaultTopMargin;

		public MapListener mapListener;
		public DetailsListener detailsListener;
		public View iconAnchor;

		public SurveyViewHolder(View itemView) {
			super(itemView);
            container = itemView.findViewById(R.id.LL_container);
            // Read once at creation, before any bind changes the margin.
            defaultTopMargin = ((RecyclerView.LayoutParams) container.getLayoutParams()).topMargin;
            card = itemView.findViewById(R.id.CV_card);
            label = itemView.findViewById(R.id.TV_Label);
            icon = itemView.findViewById(R.id.IV_icon);
			this.surveysCount = itemView.findViewById(R.id.TV_numOfSurveys);
			this.entitiesCount = itemView.findViewById(R.id.TV_numOfEntities);
			this.shapesCount = itemView.findViewById(R.id.TV_numOfShapes);
			this.pointsCount = itemView.findViewById(R.id.TV_numOfPoints);
			this.createdLabel = itemView.findViewById(R.id.survey_details_TVcreated);
			this.modifiedLabel = itemView.findViewById(R.id.survey_details_TVmodified);
			this.contoursCheckBox = itemView.findViewById(R.id.CB_contours);

			card.setOnClickListener(this);
            card.setOnLongClickListener(this);
            iconAnchor = icon;
		}

		@Override
		public void onClick(View v) {
            if(mapListener != null) {
				// getAdapterPosition is read at click time and can be RecyclerView.NO_POSITION
				// (-1) while the layout is pending; listeners receive it unchanged.
				mapListener.onMapClick(getAdapterPosition(), icon);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if(detailsListener != null) {
				detailsListener.onDetailsClick(getAdapterPosition(), icon);
			}
			// Returning true consumes the long press, so the card's click handling does not run
			// on release.
			return true;
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	public SurveyListAdapter(Context context, List surveys) {
		this.surveys = surveys;
		this.context = context;
	}

	/**
	 * Only the list reference is replaced, and every row is rebound without per-item change
	 * animations.
	 */
	public void setSurveys(List surveys) {
		this.surveys = surveys;
		notifyDataSetChanged();
	}

	@Override
	public SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.survey_list_item, parent, false);
		final SurveyViewHolder holder = new SurveyViewHolder(view);
		// Copied once here, so holders created while these fields were null keep ignoring card
		// clicks.
		holder.mapListener = mapListener;
		holder.detailsListener = detailsListener;
		view.findViewById(R.id.overflow).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The position is read when the overflow is tapped, not when the holder is
				// created, so it follows later moves of the holder.
				showPopupFor(SurveyListAdapter.this, view, holder.getAdapterPosition(), holder.icon);
			}
		});
		return holder;
	}

	/**
	 * Shows the survey menu anchored on the tapped view; position and anchor are captured for the
	 * item handlers.
	 */
	public final void showPopupMenu(View view, final int position, final View anchor) {
		PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
		((MenuBuilder) popupMenu.getMenu()).setOptionalIconsVisible(true);
		popupMenu.getMenuInflater().inflate(R.menu.survey_menu, popupMenu.getMenu());

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Menu actions are only handled once a menu listener has been set
				if(menuListener != null) {
					switch(item.getItemId()) {
						case R.id.survey_action_add_subsurvey:
							// Add and remove items share onAdd and onRemove, with the kind of
							// child given by the SurveyMenuListener code.
							menuListener.onAdd(SurveyMenuListener.SURVEY, position);
							break;
						case R.id.survey_action_remove_subsurvey:
							menuListener.onRemove(SurveyMenuListener.SURVEY, position);
							break;
						case R.id.survey_action_add_entity:
							menuListener.onAdd(SurveyMenuListener.ENTITY, position);
							break;
						case R.id.survey_action_remove_entity:
							menuListener.onRemove(SurveyMenuListener.ENTITY, position);
							break;
						case R.id.survey_action_add_shape:
							menuListener.onAdd(SurveyMenuListener.SHAPE, position);
							break;
						case R.id.survey_action_remove_shape:
							menuListener.onRemove(SurveyMenuListener.SHAPE, position);
							break;
						case R.id.survey_action_add_point:
							menuListener.onAdd(SurveyMenuListener.POINT, position);
							break;
						case R.id.survey_action_remove_point:
							menuListener.onRemove(SurveyMenuListener.POINT, position);
							break;
						case R.id.survey_action_add_area:
							menuListener.onAdd(SurveyMenuListener.AREA, position);
							break;
						case R.id.survey_action_remove_area:
							menuListener.onRemove(SurveyMenuListener.AREA, position);
							break;
						case R.id.survey_action_edit:
							menuListener.onEdit(position);
							break;
						case R.id.survey_action_map:
							// Map and details items go to the adapter's map and details listeners,
							// read at click time, not to menuListener.
							mapListener.onMapClick(position, anchor);
							break;
						case R.id.survey_action_details:
							detailsListener.onDetailsClick(position, anchor);
							break;
						case R.id.survey_action_terrain:
							menuListener.onTerrain(position, anchor);
							break;
						case R.id.survey_action_export:
							menuListener.onExport(position);
							break;
						case R.id.survey_action_delete:
							menuListener.onDelete(position);
							break;
						default:
							// An unrecognized item id returns false, so the click is reported as
							// unhandled.
							return false;
					}
					return true;
				}
				return false;
			}
		});

		popupMenu.show();
	}

	@Override
	public int getItemCount() {
		return surveys == null ? 0 : surveys.size();
	}

	@Override
	public void onBindViewHolder(SurveyViewHolder surveyViewHolder, int i) {
		bindSurvey(surveyViewHolder, i);
	}
	
	
	public void bindSurvey(SurveyViewHolder holder, int index) {
		// Cancelling means an earlier load's onPostExecute does not run, so an older icon cannot
		// land on this recycled view.
		if(holder.loadTask != null) {	holder.loadTask.cancel(true);  }
		SurveyUnit survey = (SurveyUnit) surveys.get(index);
		// Row 0 gets the default card margin on top, and other rows restore the layout's own
		// margin, because a recycled holder may have been row 0 before.
		if(index == 0) {
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.container.getLayoutParams();
			params.setMargins(params.leftMargin,
					context.getResources().getDimensionPixelSize(R.dimen.default_card_margin),
					params.rightMargin, params.bottomMargin);			  
		} else {
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.container.getLayoutParams();
			params.setMargins(params.leftMargin, holder.defaultTopMargin,
					params.rightMargin, params.bottomMargin);
		}
		holder.label.setText(survey.getLabel());
		holder.loadTask = new ImageLoadTask(holder.icon);
		// The thread-pool executor lets icon loads for several rows run in parallel instead of one
		// after another.
		holder.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, survey);
		
		// Nested totals appear in parentheses only when there are nested surveys: 3 surveys with 2
		// nested show "3   (2)", and with 0 nested just "3".
		holder.surveysCount.setText("" + survey.getSurveyCount()
				+ (survey.getNestedSurveyCount() == 0 ? "" : "   (" + survey.getNestedSurveyCount() + ")"));
		// The nested-survey count, not the nested entity count, decides whether the parenthesised
		// part appears here and on the next two rows.
		holder.entitiesCount.setText("" + survey.getEntityCount()
				+ (survey.getNestedSurveyCount() == 0 ? "" : "   (" + survey.getNestedEntityCount() + ")"));
		holder.shapesCount.setText("" + survey.getShapeCount()
				+ (survey.getNestedSurveyCount() == 0 ? "" : "   (" + survey.getNestedShapeCount() + ")"));
		holder.pointsCount.setText("" + survey.getPointCount()
				+ (survey.getNestedSurveyCount() == 0 ? "" : "   (" + survey.getNestedPointCount() + ")"));
		
		holder.createdLabel.setText(survey.getCreatedText());
		holder.modifiedLabel.setText(survey.getModifiedText());
		
		// Checked when the survey has areas (with their contours) of its own.
		holder.contoursCheckBox.setChecked(survey.getAreaCount() != 0);
		// Each row gets its own transition name for shared-element transitions, so row 4 gets
		// TName4.
		ViewCompat.setTransitionName(holder.icon, "TName" + index);
	}


	public void setMenuListener(SurveyMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	/**
	 * Route from the overflow click to showPopupMenu; the popup is anchored on the overflow view,
	 * while itemView, the holder's icon, is the anchor handed to the listeners.
	 */
	public static void showPopupFor(SurveyListAdapter adapter, View anchor, int position, View itemView) {
			adapter.showPopupMenu(anchor, position, itemView);
	}
	
	public void setMapListener(MapListener listener) {
		mapListener = listener;
	}

	public void setDetailsListener(DetailsListener listener) {
		detailsListener = listener;
	}

	/**
	 * An inner class, so the background load can reach the adapter's context.
	 */
	public class ImageLoadTask extends AsyncTask<SurveyUnit, Void, Void> {
		
		public Bitmap bitmap;
		public ImageView target;
		
		public ImageLoadTask(ImageView target) {
			this.target = target;
		}

		@Override
		public Void doInBackground(SurveyUnit... item) {
			if(item != null) {
				// Only the first argument is loaded; bitmap is written on the worker thread and
				// read later in onPostExecute on the main thread.
				bitmap = item[0].loadBitmap(context);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(target != null) {
				Animation anim = AnimationUtils.loadAnimation(target.getContext(),
						android.R.anim.fade_in);
				// Fades the icon in as the bitmap is set; a null bitmap clears the image.
				target.startAnimation(anim);
				target.setImageBitmap(bitmap);
			}
		}
	}
}
