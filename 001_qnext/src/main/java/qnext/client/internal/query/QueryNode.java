/*
 * Read-only node in a query tree. It holds a parent link, a name, a position, a length and an
 * active flag, all set once in the constructor. Since only getters follow, a node's values stay
 * fixed after construction, and the protected constructor limits creation to this package and
 * subclasses.
 */
package qnext.client.internal.query;

public class QueryNode {
	// Fields
	private String name;
	private long length, position;
	private boolean active;
	private QueryNode parent;

	// Constructor
	protected QueryNode(final QueryNode parent, final String name, final long position, final long length, final boolean active) {
		this.parent = parent;
		this.name = name;
		this.position = position;
		this.length = length;
		this.active = active;
	}
	
	// Methods
	public QueryNode getParent() {
		return parent;
	}
	
	public String getName() {
		return name;
	}
	
	public long getPosition() {
		return position;
	}
	
	public long getLength() {
		return length;
	}
	
	public boolean isActive() {
		return active;
	}
}
