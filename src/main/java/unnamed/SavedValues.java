/*
 * Abstract value object that keeps every value as a string in one map, with typed read helpers and
 * a Builder whose put methods convert ints and longs with String.valueOf. toBuilder copies every
 * field, plus a fresh HashMap of the values, into a SavedValuesImpl.Builder, so puts on that
 * builder leave this instance's map unchanged. builder() starts with an empty HashMap, so the put
 * methods work before setValues is called.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * String key-value representation of saved values.
 */
public abstract class SavedValues {

  public abstract Integer getVersion();

  public abstract String getName();

  public abstract long getTimestamp();

  public abstract long getDuration();

  public abstract Source getSource();

  public abstract Map<String, String> getValues();

  public final Map<String, String> getReadOnlyValues() {
    // Later changes to the underlying map show through this view, but writes through it throw
    // UnsupportedOperationException.
    return Collections.unmodifiableMap(getValues());
  }

  public final String getString(String key) {
    String stringValue = getValues().get(key);
    return (stringValue == null) ? "" : stringValue;
  }

  public final int getInt(String key) {
    String stringValue = getValues().get(key);
    // A missing key yields 0. A stored "42" yields 42, but "4.2" makes Integer.valueOf throw
    // NumberFormatException. getLong behaves the same way.
    return (stringValue == null) ? 0 : Integer.valueOf(stringValue);
  }

  public final long getLong(String key) {
    String stringValue = getValues().get(key);
    return (stringValue == null) ? 0: Long.valueOf(stringValue);
  }

  public Builder toBuilder() {
    return new SavedValuesImpl.Builder().setName(getName()).setVersion(getVersion()).setSource(getSource())
        .setTimestamp(getTimestamp()).setDuration(getDuration()).setValues(new HashMap<>(getValues()));
  }

  public static Builder builder() {
    return new SavedValuesImpl.Builder().setValues(new HashMap<String, String>());
  }

  public abstract static class Builder {
    public abstract Builder setName(String x);

    public abstract Builder setTimestamp(long x);

    public abstract Builder setDuration(long x);

    public abstract Builder setSource(Source x);
    public abstract Builder setVersion(Integer x);

    public abstract Map<String, String> getValues();
    public abstract Builder setValues(Map<String, String> values);
    public final Builder putString(String key, String value) {
      getValues().put(key, value);
      return this;
    }

    public final Builder putInt(String key, int value) {
      getValues().put(key, String.valueOf(value));
      return this;
    }

    public final Builder putLong(String key, long value) {
      getValues().put(key, String.valueOf(value));
      return this;
    }

    public abstract SavedValues build();
  }
}
