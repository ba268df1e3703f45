package qnext.client.internal.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a name, a current node and a list of QueryNode items behind a synchronized list, which it
 * reads out by index, by range or as a whole array.
 */
public class QueryResult {
	// Fields
	private final List items = Collections.synchronizedList(new ArrayList());
	private String name;
	private QueryNode current;

	// Methods
	public String getName() {
		return name;
	}
	
	public QueryNode getCurrent() {
		return current;
	}
	
	public QueryNode[] getItems() {
		// Copies into a new array, so callers can change the array without affecting the list.
		return (QueryNode[]) items.toArray(new QueryNode[0]);
	}
	
	public int getSize() {
		return items.size();
	}
	
	public QueryNode getItem(final int index) {
		return (QueryNode) items.get(index);
	}
	
	public QueryNode[] getRange(final int begin, final int end) {
		// Copies items begin through end-1: begin 2 and end 5 give items 2, 3 and 4. If end is
		// less than begin, the array size is negative and a NegativeArraySizeException is thrown;
		// an index past the list end fails in getItem.
		final QueryNode[] range = new QueryNode[end - begin];
		for (int i = 0; i < end - begin; i++)
			range[i] = getItem(begin + i);
		return range;
	}
}
