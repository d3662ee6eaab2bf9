/*
 * Holds one integer resource identifier, assigned once in a static initializer.
 */
package unnamed;

public abstract class IdResources {
	public static final int resourceId;
	
	static {
	   resourceId = 2131230915;
	}
}
