package unnamed;

public abstract class ResourceIds {
	
	public static final int resourceId;
		
	static {
		// Assigned once in the static initializer and never changed after that.
		resourceId = 2130968917;
	}

}
