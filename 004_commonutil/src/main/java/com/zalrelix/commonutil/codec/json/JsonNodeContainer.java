/*
 * Base for JSON nodes that hold children; it keeps parent links consistent as children move and
 * offers path lookup. addChild and removeChild manage the parent link and leave storage to the
 * subclass's addChildImpl and removeChildImpl. Lookups split a dotted path into segments and pass
 * them to getFromPathImpl from level 0. The Obl and typed variants throw JsonExceptionInterpret
 * when nothing is found or the type differs, while the Opt variants return null.
 */
package com.zalrelix.commonutil.codec.json;

import java.util.Arrays;
import java.util.Collection;

public abstract class JsonNodeContainer extends JsonNode {
	JsonNodeContainer(String name, Type type) {
		super(name, type);
	}

	/**
	 * The isNodeAncestor check throws before any state changes. A child already under this
	 * container is left as is, so it is never added twice. A child under another container is
	 * first removed there, so it keeps one parent.
	 */
	protected void addChild(JsonNode child) {
		if (isNodeAncestor(child)) {
			throw new IllegalArgumentException("Trying to add parent as child");
		}

		JsonNode np = child.getParent();
		if (null != np) {
			if (this == np) {
				return;
			} else if (np instanceof JsonNodeContainer) {
				((JsonNodeContainer) np).removeChild(child);
			} else {
				throw new IllegalStateException("Parent not JsonNodeContainer");
			}
		}

		child.setParent(this);
		addChildImpl(child);
	}

	protected abstract void addChildImpl(JsonNode child);

	/**
	 * The parent link is cleared only when the subclass reports it actually held the child.
	 */
	final boolean removeChild(JsonNode child) {
		boolean res = removeChildImpl(child);
		if (res) {
			child.setParent(null);
		}
		return res;
	}

	protected abstract boolean removeChildImpl(JsonNode child);

	/**
	 * Same collection as getListChildren under another name.
	 */
	public final Collection<JsonNode> getListChilds() {
		return getListChildren();
	}

	public abstract Collection<JsonNode> getListChildren();
	
	public final JsonNode getByPath(final String path) {
		if (null == path) {
			throw new NullPointerException("path");
		}
		// split takes a regex, so the dot is escaped: "a.b.[0]" becomes {"a","b","[0]"}. A key
		// that itself contains a dot can only be reached through the array overloads.
		final String[] apath = path.split("\\.");
		return getFromPathImpl(apath, 0);
	}

	public final JsonNode getByPathObl(final String path) throws JsonExceptionInterpret {
		final JsonNode n = getByPath(path);
		if(null == n) {
			throw new JsonExceptionInterpret("Path not found: " + path);
		}
		return n;		
	}

	public final JsonNode getByPath(final String[] path) {
		return getFromPathImpl(path, 0);
	}

	public final JsonNode getByPathObl(final String[] path) throws JsonExceptionInterpret {
		final JsonNode n = getFromPathImpl(path, 0);
		if(null == n) {
			throw new JsonExceptionInterpret("Path not found: " + Arrays.toString(path));
		}
		return n;
	}
	
	/**
	 * Requires the exact runtime class, so a node of another type fails with
	 * JsonExceptionInterpret rather than a ClassCastException.
	 */
	private <T extends JsonNode> T getChildOfType(String[] path, Class<T> clazz) throws JsonExceptionInterpret {
		final JsonNode n = getFromPathImpl(path, 0);
		if (null == n) {
			throw new JsonExceptionInterpret("Cannot find child " + Arrays.toString(path));
		} else if (!n.getClass().equals(clazz)) {
			throw new JsonExceptionInterpret("Unexpected child type " + Arrays.toString(path) + ": " + n);
		} else {
			return (T) n;
		}
	}

	public final boolean getByPathBool(final String[] path) throws JsonExceptionInterpret, NullPointerException {
		final JsonBoolean n = getChildOfType(path, JsonBoolean.class);
		return n.getValue();
	}

	/**
	 * The Opt variants cast without checking, so a node of another type raises ClassCastException;
	 * only absence gives null.
	 */
	public final Boolean getByPathBoolOpt(final String[] path) {
		final JsonBoolean n = (JsonBoolean) getFromPathImpl(path, 0);
		return n != null ? n.getValue() : null;
	}
	
	public final Number getByPathNumber(final String[] path) throws JsonExceptionInterpret, NullPointerException {
		JsonNumber n = getChildOfType(path, JsonNumber.class);
		return n.getValue();
	}
	
	public final Number getByPathNumberOpt(final String[] path) {
		JsonNumber n = (JsonNumber ) getFromPathImpl(path, 0);
		return n != null ? n.getValue() : null;		
	}

	public final String getByPathStr(final String[] path) throws JsonExceptionInterpret, NullPointerException {
		JsonString n = getChildOfType(path, JsonString.class);
		return n.getValue();
	}

	public final String getByPathStrOpt(final String[] path) {
		JsonString n = (JsonString ) getFromPathImpl(path, 0);
		return n != null ? n.getValue() : null;		
	}
	
	public final JsonObject getByPathObj(final String[] path) throws JsonExceptionInterpret, NullPointerException {
		return getChildOfType(path, JsonObject.class);
	}

	public final JsonObject getByPathObjOpt(final String[] path) {
		return (JsonObject ) getFromPathImpl(path, 0);
	}

	public final JsonArray getByPathArray(final String[] path) throws JsonExceptionInterpret, NullPointerException {
		return getChildOfType(path, JsonArray.class);
	}

	public final JsonArray getByPathArrayOpt(final String[] path) {
		return (JsonArray) getFromPathImpl(path, 0);
	}
	
	// ==========================================================
	//	Convenience versions of getByPath***
	
	public final boolean getByPathBool(final String path) throws JsonExceptionInterpret, NullPointerException {
		if (null == path) {
			throw new NullPointerException("path");
		}
		return getByPathBool(path.split("\\."));
	}

	public final Number getByPathNumber(final String path) throws JsonExceptionInterpret, NullPointerException {
		if (null == path) {
			throw new NullPointerException("path");
		}
		return getByPathNumber(path.split("\\."));
	}

	public final String getByPathStr(final String path) throws JsonExceptionInterpret, NullPointerException {
		if (null == path) {
			throw new NullPointerException("path");
		}
		return getByPathStr(path.split("\\."));
	}
	
	public final JsonObject getByPathObj(final String path) throws JsonExceptionInterpret, NullPointerException {
		if (null == path) {
			throw new NullPointerException("path");
		}
		return getByPathObj(path.split("\\."));
	}

	public final JsonArray getByPathArray(final String path) throws JsonExceptionInterpret, NullPointerException {
		if (null == path) {
			throw new NullPointerException("path");
		}
		return getByPathArray(path.split("\\."));
	}
}
