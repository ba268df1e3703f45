/*
 * Ordered JSON array node whose children are created through its add methods and kept in insertion
 * order. Each new child is named "[n]", where n is the count before adding, so path lookup can
 * address elements by that name. addChild from the container base sets the child's parent.
 * Serialization writes the children comma-separated inside brackets.
 */
package com.zalrelix.commonutil.codec.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class JsonArray extends JsonNodeContainer {
	private final List<JsonNode> children = new LinkedList<JsonNode>();

	JsonArray(final String name) {
		super(name, Type.ARRAY);
	}

	/**
	 * Equal only when the container base equality holds and the child lists match in order;
	 * hashCode uses just the children, which stays consistent because equal arrays have equal
	 * children.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof JsonArray)) {
			return false;
		}

		if (!super.equals(obj)) {
			return false;
		}

		return children.equals(((JsonArray) obj).children);
	}

	@Override
	public int hashCode() {
		return children.hashCode();
	}

	public JsonNode getAt(final int index) {
		return children.get(index);
	}

	public int getCount() {
		return children.size();
	}

	/**
	 * The first child gets "[0]" and the second "[1]"; a name is fixed when its child is created.
	 */
	private String childName() {
		return "[" + children.size() + "]";
	}

	public void addNull() {
		addChild(new JsonNull(childName()));
	}
	
	/**
	 * The required variants reject null with NullPointerException before any child is created.
	 */
	public void addBool(final Boolean value) throws NullPointerException {
		if (null == value) {
			throw new NullPointerException("value");
		}
		addChild(new JsonBoolean(childName(), value));
	}

	public void addNumber(final Number value) throws NullPointerException {
		if (null == value) {
			throw new NullPointerException("value");
		}
		addChild(new JsonNumber(childName(), value));
	}

	public void addString(final String value) {
		if (null == value) {
			throw new NullPointerException("value");
		}
		addChild(new JsonString(childName(), value));
	}

	// ====================================================================================
	// Safe optional versions of Add, will add JsonNull child if value is null

	public void addBoolOpt(final Boolean value) {
		if (null == value) {
			addChild(new JsonNull(childName()));
		} else {
			addChild(new JsonBoolean(childName(), value));
		}
	}
	
	public void addNumberOpt(final Number value) {
		if (null == value) {
			addChild(new JsonNull(childName()));
		} else {
			addChild(new JsonNumber(childName(), value));
		}
	}

	public void addStringOpt(final String value) {
		if (null == value) {
			addChild(new JsonNull(childName()));
		} else {
			addChild(new JsonString(childName(), value));
		}
	}

	public JsonObject addObject() {
		JsonObject child = new JsonObject(childName());
		addChild(child);
		return child;
	}

	public JsonArray addArray() {
		JsonArray child = new JsonArray(childName());
		addChild(child);
		return child;
	}

	protected void addChildImpl(JsonNode val) {
		children.add(val);
	}

	protected boolean removeChildImpl(JsonNode val) {
		return children.remove(val);
	}

	public Collection<JsonNode> getListChildren() {
		return Collections.unmodifiableList(children);
	}

	@Override
	public void toJsonString(final Writer writer) throws IOException {
		boolean first = true;

		writer.write('[');
		
		for (final JsonNode n: children) {
			if (first) {
				first = false;
			} else {
				writer.write(',');
			}

			if (null == n) {
				writer.write("null");
			} else {
				n.toJsonString(writer);
			}
		}

		writer.write(']');
	}

	/**
	 * Resolves path[level] against child names by linear scan and takes the first match. The last
	 * segment returns that child, while earlier segments recurse into it with level+1. Returns
	 * null when level is past the path or no name matches. For {"[1]","x"} it finds the second
	 * element and asks it for "x".
	 */
	JsonNode getFromPathImpl(final String[] path, final int level) {
		if (null == path) {
			throw new NullPointerException("path");
		}

		if (level < path.length) {
			for (int i = 0; i < children.size(); ++i) {
				final JsonNode c = children.get(i);
				if (c.getName().equals(path[level])) {
					if (level == path.length - 1) {
						return c;
					} else {
						return c.getFromPathImpl(path, level + 1);
					}
				}
			}
		}

		return null;
	}
}
