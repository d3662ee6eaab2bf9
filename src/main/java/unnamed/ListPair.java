/*
 * Holds two raw lists, both empty at start and not linked to each other.
 */
package unnamed;

import java.util.ArrayList;

public class ListPair {

    public ArrayList items = new ArrayList();
    public ArrayList extras = new ArrayList();
}
