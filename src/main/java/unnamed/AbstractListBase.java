/*
 * Declares an abstract class that extends AbstractList but adds no members of its own.
 */
package unnamed;

public abstract class AbstractListBase extends AbstractList {}
