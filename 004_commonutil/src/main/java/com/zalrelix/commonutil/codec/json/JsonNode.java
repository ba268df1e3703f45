package com.zalrelix.commonutil.codec.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Base of the JSON tree nodes. A node has a name (the member name in an object, "[n]" in an
 * array, null for a root), a type, and at most one parent.
 * 
 * @see JsonUtil
 */
public abstract class JsonNode {

	public static enum Type {
		NULL, BOOLEAN, NUMBER, STRING, OBJECT, ARRAY
	}

	private final String name;
	private final Type type;
	private JsonNode parent;

	JsonNode(String name_, Type type_) {
		if (null == type_) {
			throw new NullPointerException("type");
		}
		name = name_;
		type = type_;
	}

	public final String getName() {
		return name;
	}

	public final Type getType() {
		return type;
	}

	public final JsonNode getParent() {
		return parent;
	}

	final void setParent(JsonNode parent_) {
		parent = parent_;
	}

	/**
	 * True if node is this node or one of its parents.
	 */
	final boolean isNodeAncestor(JsonNode node_) {
		for (JsonNode n = this; null != n; n = n.parent) {
			if (n == node_) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @throws JsonExceptionInterpret
	 *             if this node is not of the expected class
	 */
	public final <T extends JsonNode> T getAs(Class<T> classExpect_) throws JsonExceptionInterpret {
		if (false == classExpect_.isInstance(this)) {
			throw new JsonExceptionInterpret("Node '" + this + "' is not " + classExpect_.getSimpleName());
		}
		return classExpect_.cast(this);
	}

	/**
	 * @return null if this node is not of the expected class
	 */
	public final <T extends JsonNode> T getAsOpt(Class<T> classExpect_) {
		return classExpect_.isInstance(this) ? classExpect_.cast(this) : null;
	}

	/**
	 * Leaves have no children, so a path going on below them finds nothing.
	 */
	JsonNode getFromPathImpl(String[] path, int level) {
		return null;
	}

	public abstract void toJsonString(Writer out_) throws IOException;

	/**
	 * Escapes text for a JSON string literal: quote, backslash and control characters.
	 */
	protected static String escape(String text_) {
		StringBuilder sb = null;
		for (int i = 0; i < text_.length(); ++i) {
			char ch = text_.charAt(i);
			String rep = null;
			switch (ch) {
			case '"': rep = "\\\""; break;
			case '\\': rep = "\\\\"; break;
			case '\b': rep = "\\b"; break;
			case '\f': rep = "\\f"; break;
			case '\n': rep = "\\n"; break;
			case '\r': rep = "\\r"; break;
			case '\t': rep = "\\t"; break;
			default:
				if (ch < 0x20) {
					rep = String.format("\\u%04x", (int) ch);
				}
			}
			if (null != rep && null == sb) {
				sb = new StringBuilder(text_.length() + 16).append(text_, 0, i);
			}
			if (null != sb) {
				if (null != rep) {
					sb.append(rep);
				} else {
					sb.append(ch);
				}
			}
		}
		return null != sb ? sb.toString() : text_;
	}

	/**
	 * Nodes are equal by class, name and type; subclasses compare their content too.
	 */
	public boolean equals(Object obj_) {
		if (this == obj_) {
			return true;
		}
		if (null == obj_ || obj_.getClass() != getClass()) {
			return false;
		}
		JsonNode r = (JsonNode) obj_;
		return type == r.type && (null == name ? null == r.name : name.equals(r.name));
	}

	public int hashCode() {
		return (31 * type.hashCode()) + (null == name ? 0 : name.hashCode());
	}

	@Override
	public String toString() {
		return type + " '" + name + '\'';
	}
}
