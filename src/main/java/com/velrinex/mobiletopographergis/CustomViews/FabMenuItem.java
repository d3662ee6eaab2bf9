/*
 * A compound floating-action-button menu entry made of a label and a button. init inflates the
 * item layout into this LinearLayout and reads the text, image, text icon and tint from the XML
 * attributes. Once inflation finishes, updateViews pushes those values into the child TextView and
 * FloatingActionButton. Instance state saves these fields in a Bundle, and the children are left
 * out of the save/restore pass.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrinex.mobiletopographergis.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

public class FabMenuItem extends LinearLayout {

  public Context c;

  public String itemText = "";

  public int imageResource = R.drawable.app_icon;
  /**
   * -1 means no icon beside the text; updateViews then leaves the TextView's drawables untouched.
   */
  public int textIconResource = -1;
  /**
   * A colour resource id, not a colour value; updateViews resolves it when applying the tint.
   */
  public int tint = android.R.color.black;

  public FabMenuItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }


  /**
   * Each child is looked up by id and skipped if absent.
   */
  public final void updateViews() {
    TextView text = (TextView)findViewById(R.id.fmi_TV_text);
    if(text!=null) {
      text.setText(itemText);
      if(textIconResource != -1) {
        text.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), textIconResource), null, null, null);
      }
    }

    FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fmi_FAB_fab);
    if(fab!=null) {
      fab.setImageResource(imageResource);
      // Tint the icon with the configured colour
      fab.setColorFilter(ResourcesCompat.getColor(c.getResources(), tint, null), PorterDuff.Mode.SRC_IN);
    }
  }

  // Reads attributes from the xml layout to configure the view
  public final void readAttributes(AttributeSet attrs) {
    if(attrs!=null) {
      TypedArray a = c.getTheme().obtainStyledAttributes(
          attrs, R.styleable.FabMenuItem,0,0);
      // The text is read twice. If it holds a resource reference, that id is taken as a string
      // resource id and replaces the text. Any other value gives no id and the text stays as read.
      itemText = a.getString(R.styleable.FabMenuItem_text);
      // The text may also be given as a string resource id
      int textId = 0;
      // If getResourceId throws, textId stays 0 and the plain text read above is kept.
      try {
        textId = a.getResourceId(R.styleable.FabMenuItem_text, 0);
      } 
      catch (Exception e) {
      }

      if(textId!=0) itemText = getResources().getString(textId);
      if(itemText==null) itemText = "";

      // The current values act as defaults, so absent attributes keep the field initialisers.
      imageResource = a.getResourceId(R.styleable.FabMenuItem_image, imageResource);
      textIconResource = a.getResourceId(R.styleable.FabMenuItem_textIcon, textIconResource);
      tint = a.getResourceId(R.styleable.FabMenuItem_tint, tint);
      a.recycle();
    }
  }


  public final void init(Context context, AttributeSet attrs) {
    LayoutInflater lay = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    // Attaching to this view makes the layout's children direct children of this LinearLayout.
    lay.inflate(R.layout.fab_menu_item, this, true);
    c = context;
    readAttributes(attrs);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    updateViews();
  }


  // SAVE STATE
  @Override
  public Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();

    bundle.putParcelable("SuperClass", super.onSaveInstanceState());
    bundle.putString("itemText", itemText);
    bundle.putInt("fmiImageResource", imageResource);
    bundle.putInt("fmiTextIconResource", textIconResource);
    bundle.putInt("tint", tint);

    return bundle;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      super.onRestoreInstanceState(bundle.getParcelable("SuperClass"));

      itemText = bundle.getString("itemText", itemText);
      imageResource = bundle.getInt("fmiImageResource", imageResource);
      textIconResource = bundle.getInt("fmiTextIconResource", textIconResource);
      tint = bundle.getInt("tint", tint);

    } else {
      super.onRestoreInstanceState(state);
    }
  }

  @Override
  public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
    // Only this view's own state is saved. The child ids come from the shared item layout, so two
    // items in one hierarchy would otherwise write their children's state under the same keys.
    dispatchFreezeSelfOnly(container);
  }


  @Override
  public void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    dispatchThawSelfOnly(container);
  }
}
