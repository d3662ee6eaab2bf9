/*
 * Saves a parent saved state together with a set of named Bundles so they survive parceling.
 * writeToParcel writes the parent's data, then the entry count, then an array of names and a typed
 * array of Bundles taken index by index from states. The parcel constructor reads them back in
 * that same order and rebuilds the map, so the two methods must change together.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link Parcelable} collection of states for ExtendableSavedState.
 */
public class ExtendableSavedState extends NestedSavedState {

  public final IndexedArrayMap<String, Bundle> states;

  public ExtendableSavedState(Parcelable superState) {
    super(superState);
    states = new IndexedArrayMap<>();
  }

  public ExtendableSavedState(Parcel parcel, ClassLoader classLoader) {
    super(parcel, classLoader);

    // The count is read first because readStringArray and readTypedArray fill arrays whose length
    // must match the written one.
    int size = parcel.readInt();
    String[] names = new String[size];
    parcel.readStringArray(names);
    Bundle[] values = new Bundle[size];
    parcel.readTypedArray(values, Bundle.CREATOR);

    states = new IndexedArrayMap<>(size);
    for (int i = 0; i < size; i++) {
      states.put(names[i], values[i]);
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The parent's data must go first because the parcel constructor calls super before it reads
    // the count.
    super.writeToParcel(dest, flags);
    int size = states.size();
    dest.writeInt(size);
    String[] names = new String[size];
    Bundle[] values = new Bundle[size];
    for (int i = 0; i < size; i++) {
      names[i] = states.keyAt(i);
      values[i] = states.valueAt(i);
    }
    dest.writeStringArray(names);
    dest.writeTypedArray(values, 0);
  }

  @Override
  public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this))
            + " states=" + states + "}";
  }

  public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
      new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {

        @Override
        public ExtendableSavedState createFromParcel(Parcel source) {
          // A call without a loader passes null through to the parent's parcel constructor.
          return new ExtendableSavedState(source, null);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel source, ClassLoader classLoader) {
          return new ExtendableSavedState(source, classLoader);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
          return new ExtendableSavedState[size];
        }
      };
}
