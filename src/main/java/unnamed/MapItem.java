/*
 * Holds one map list entry: identifiers, a type code, two Feature references, owner, icon and an
 * optional Bundle, plus enabled and selected flags. Constructors screen the type through
 * isValidType, replacing unknown codes with -1; selected starts false and changes only through
 * setSelected or direct field writes.
 */
package unnamed;

import android.os.Bundle;

public class MapItem {

    public long id;
    /**
     * -1 marks an unknown or rejected type code.
     */
    public int type = -1;
    public boolean enabled = false;
    public boolean selected = false;
    public Feature primary;
    public Feature secondary;
    public String title;
    public AbstractEntity owner;
    public DialogAction icon;
    /**
     * May be null; getExtras hides that from callers.
     */
    public Bundle extras;

    public MapItem(long id, int type, String title, Feature primary, Feature secondary, AbstractEntity owner, DialogAction icon, boolean enabled) {
        // Passes null extras, so getExtras later yields an empty Bundle.
        this(id, type, title, primary, secondary, owner, icon, null, enabled);
    }

    public MapItem(long id, int type, String title, Feature primary, Feature secondary, AbstractEntity owner, DialogAction icon, Bundle extras, boolean enabled) {
        this.id = id;
        // Any code outside the accepted set is stored as -1 rather than rejected, so construction
        // never fails on type; for example 35 becomes -1 while 111 is kept.
        this.type = isValidType(type) ? type : -1;
        this.title = title;
        this.primary = primary;
        this.secondary = secondary;
        this.owner = owner;
        this.icon = icon;
        this.extras = extras;
        this.enabled = enabled;
    }

    public Bundle getExtras() {
        // When extras is null a new empty Bundle is returned each call and not stored, so entries
        // put into it are not kept on the item.
        return extras == null ? new Bundle() : extras;
    }

    public Feature getSecondary() {
        return secondary;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    public DialogAction getIcon() {
        return icon;
    }

    public Feature getPrimary() {
        return primary;
    }

    public AbstractEntity getOwner() {
        return owner;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Membership test against a fixed set of codes, not a range: 1 to 34 and 41 to 46 are
     * accepted, codes between such as 35 to 40 are not, and scattered values like 51 to 53, 111,
     * 112, 161 to 164, 191, 192 and 9999 are also allowed; 0 and negatives are rejected. It is
     * final, so subclasses cannot change the check the constructor relies on.
     */
    public final boolean isValidType(int type) {
        return type == 1
                || type == 2
                || type == 3
                || type == 4
                || type == 5
                || type == 6
                || type == 7
                || type == 8
                || type == 9
                || type == 10
                || type == 11
                || type == 111
                || type == 12
                || type == 13
                || type == 14
                || type == 15
                || type == 51
                || type == 52
                || type == 53
                || type == 16
                || type == 161
                || type == 162
                || type == 163
                || type == 164
                || type == 17
                || type == 18
                || type == 19
                || type == 191
                || type == 192
                || type == 20
                || type == 23
                || type == 24
                || type == 25
                || type == 26
                || type == 27
                || type == 28
                || type == 29
                || type == 30
                || type == 31
                || type == 32
                || type == 21
                || type == 22
                || type == 33
                || type == 34
                || type == 41
                || type == 42
                || type == 43
                || type == 44
                || type == 45
                || type == 46
                || type == 201
                || type == 202
                || type == 203
                || type == 301
                || type == 302
                || type == 303
                || type == 401
                || type == 403
                || type == 501
                || type == 503
                || type == 508
                || type == 509
                || type == 510
                || type == 112
                || type == 511
                || type == 604
                || type == 700
                || type == 701
                || type == 702
                || type == 801
                || type == 802
                || type == 803
                || type == 804
                || type == 805
                || type == 806
                || type == 1001
                || type == 1002
                || type == 9999;
    }
}
