package unnamed;

/**
 * An edge of a record tree: parent id, child id, label and path.
 */
public class TreeEdge {
	public long parentId;
	public long childId;
	public String label;
	public String path;
	
	public TreeEdge(long parentId, long childId, String label, String path) {
		this.parentId=parentId;
		this.childId=childId;
		this.label=label;
		this.path=path;
	}
	

	public long getChildId() {
		return childId;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getPath() {
		return path;
	}
	public String toString() {
		// Path and label are appended back to back, with no separator between them.
		return new StringBuffer().append("parentId: ").append(parentId).append(" childId:").append(childId).append( " path\\label:").append(path).append(label).toString();
	}
}
