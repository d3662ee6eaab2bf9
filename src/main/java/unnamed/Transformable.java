/*
 * Cloneable MessageInfoProvider whose getConverter returns a MessageInfo.
 */
package unnamed;

public interface Transformable extends Cloneable, MessageInfoProvider {
	MessageInfo getConverter();
}
