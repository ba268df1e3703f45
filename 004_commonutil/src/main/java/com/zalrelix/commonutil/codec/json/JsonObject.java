/*
 * Stores an object's named child nodes in the order they were added, and provides typed lookups,
 * builders, serialization and path resolution over them. Every lookup goes through get. Required
 * getters throw JsonExceptionInterpret when the name is absent and leave the type check to getAs,
 * while optional getters return null when the name is absent and use getAsOpt. The add methods
 * check their arguments and then call addChild on the container base. addChildImpl keys each node
 * by its own name. toJsonString writes the members in map order, and getFromPathImpl descends one
 * name per level.
 */
package com.zalrelix.commonutil.codec.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * OBJECT container of JSON nodes.
 * 
 * @see JsonNode
 * @see JsonArray
 */
public final class JsonObject extends JsonNodeContainer {

	/**
	 * LinkedHashMap keeps the order in which names were first added, and serialization uses that
	 * order; putting a name that already exists replaces its node but keeps the original position.
	 */
	private Map<String, JsonNode> children;

	JsonObject(String name_) {
		super(name_, JsonNode.Type.OBJECT);
		children = new LinkedHashMap<String, JsonNode>();
	}

	public boolean equals(Object obj_) {

		if (this == obj_) {
			return true;
		}

		if (false == obj_ instanceof JsonObject) {
			return false;
		}

		// The container base compares its own state first, so two objects with equal children can
		// still differ on what the base checks.
		if (false == super.equals(obj_)) {

			return false;
		}

		JsonObject another = (JsonObject) obj_;

		// Map equality ignores order, so {"a":1,"b":2} and {"b":2,"a":1} built in opposite orders
		// compare equal.
		return children.equals(another.children);
	}

	public int hashCode() {
		// Only the children feed the hash; two equal objects have equal children maps, so the hash
		// stays consistent with equals.
		return children.hashCode();
	}

	/**
	 * @return null if not exist
	 */
	public JsonNode get(String name_) throws NullPointerException {
		if (null == name_) {
			throw new NullPointerException("name");
		}
		return children.get(name_);
	}

	/**
	 * @return null if not exist
	 */
	private <T extends JsonNode> T getOptional(String name_, Class<T> classExpect_)
			throws NullPointerException {
		// The class is checked before the lookup, so a null class fails even when the name is
		// missing; a null name is rejected inside get.
		if (null == classExpect_) {
			throw new NullPointerException("classExpect");
		}

		JsonNode node = get(name_);
		if (null == node) {
			return null;
		}

		return node.getAsOpt(classExpect_);
	}

	private <T extends JsonNode> T getRequired(String name_,
			Class<T> classExpect_) throws JsonExceptionInterpret {

		JsonNode node = get(name_);
		if (null == node) {
			// The message embeds this object's toString so that the failing container can be
			// identified.
			throw new JsonExceptionInterpret("Cannot find child '" + name_
					+ "' in node '" + this + '\'');
		}

		return node.getAs(classExpect_);
	}

	public String getStr(String name_) throws JsonExceptionInterpret,
			NullPointerException {
		JsonString node = getRequired(name_, JsonString.class);
		return node.getValue();
	}

	public String getStrOpt(String name_) {
		JsonString node = getOptional(name_, JsonString.class);
		return (null != node) ? node.getValue() : null;
	}

	public Boolean getBool(String name_) throws JsonExceptionInterpret,
			NullPointerException {
		JsonBoolean node = getRequired(name_, JsonBoolean.class);
		return node.getValue();
	}

	public Boolean getBoolOpt(String name_) {
		JsonBoolean node = getOptional(name_, JsonBoolean.class);
		return (null != node) ? node.getValue() : null;
	}

	public Number getNumber(String name_) throws JsonExceptionInterpret,
			NullPointerException {
		JsonNumber node = getRequired(name_, JsonNumber.class);
		return node.getValue();
	}

	public Number getNumberOpt(String name_) {
		JsonNumber node = getOptional(name_, JsonNumber.class);
		return (null != node) ? node.getValue() : null;
	}

	public JsonObject getObject(String name_) throws JsonExceptionInterpret,
			NullPointerException {
		return getRequired(name_, JsonObject.class);
	}

	public JsonObject getObjectOpt(String name_) {
		return getOptional(name_, JsonObject.class);
	}

	public JsonArray getArray(String name_) throws JsonExceptionInterpret,
			NullPointerException {
		return getRequired(name_, JsonArray.class);
	}

	public JsonArray getArrayOpt(String name_) {
		return getOptional(name_, JsonArray.class);
	}

	/**
	 * The result is a read-only view over the live values, in insertion order, so children added
	 * later show through it.
	 */
	public Collection<JsonNode> getListChildren() {
		return Collections.unmodifiableCollection(children.values());
	}

	public void addNull(String name_) {
		if (null == name_) {
			throw new NullPointerException("name");
		}
		addChild(new JsonNull(name_));
	}

	public void addBool(String name_, Boolean value_) {
		if (null == name_) {
			throw new NullPointerException("name");
		} else if (null == value_) {
			throw new NullPointerException("value");
		}
		addChild(new JsonBoolean(name_, value_));
	}

	public void addNumber(String name_, Number value_) {
		if (null == name_) {
			throw new NullPointerException("name");
		} else if (null == value_) {
			throw new NullPointerException("value");
		}
		addChild(new JsonNumber(name_, value_));
	}

	public void addString(String name_, String value_) {
		if (null == name_) {
			throw new NullPointerException("name");
		} else if (null == value_) {
			throw new NullPointerException("value");
		}
		addChild(new JsonString(name_, value_));
	}

	// Optional Add
	public void addBoolOpt(String name_, Boolean val_) {
		if (null == name_) {
			throw new NullPointerException("name");
		}

		// Unlike addBool, a null value is not rejected; it is stored as a JsonNull member under
		// the same name.
		if (null == val_) {
			addChild(new JsonNull(name_));
		} else {
			addChild(new JsonBoolean(name_, val_));
		}
	}

	public void addNumberOpt(String name_, Number val_) {
		if (null == name_) {
			throw new NullPointerException("name");
		}
		if (null == val_) {
			addChild(new JsonNull(name_));
		} else {
			addChild(new JsonNumber(name_, val_));
		}
	}

	public void addStringOpt(String name_, String val_) {
		if (null == name_) {
			throw new NullPointerException("name");
		}
		if (null == val_) {
			addChild(new JsonNull(name_));
		} else {
			addChild(new JsonString(name_, val_));
		}
	}

	public JsonObject addObject(String name_) {
		if (null == name_) {
			throw new NullPointerException("name");
		}
		// The new child is attached before it is returned, so the caller fills it in place and
		// needs no further add call.
		JsonObject object = new JsonObject(name_);
		addChild(object);
		return object;
	}

	public JsonArray addArray(String name_) {
		if (null == name_) {
			throw new NullPointerException("name");
		}
		JsonArray array = new JsonArray(name_);
		addChild(array);
		return array;
	}

	protected void addChildImpl(JsonNode node_) {
		// Unnamed nodes, such as roots made with a null name, cannot become object members.
		if (null == node_.getName()) {
			throw new IllegalArgumentException(
					"Object container child should have a name");
		}
		// A second child with the same name overwrites the first; it is written out at the first
		// one's position.
		children.put(node_.getName(), node_);
	}

	protected boolean removeChildImpl(JsonNode node_) {
		// Removal is by name, so any node currently stored under that name is removed, even if it
		// is a different instance from the argument.
		return children.remove(node_.getName()) != null;
	}

	public void toJsonString(Writer out_) throws IOException {

		// The flag stops a comma being written before the first member: members a and b produce
		// {"a":…,"b":…}, and no members produce {}.
		boolean empty = true;

		out_.write('{');

		for (Map.Entry<String, JsonNode> e : children.entrySet()) {

			if (empty) {
				empty = false;
			} else {
				out_.write(',');
			}

			out_.write('"');
			// Children write only their value, so each member's name is written and escaped here,
			// followed by the colon.
			out_.write(escape(String.valueOf(e.getKey())));
			out_.write('"');

			out_.write(':');
			e.getValue().toJsonString(out_);
		}

		out_.write('}');
	}

	/**
	 * Resolves path[offset..] against nested containers, and an offset outside the array yields
	 * null. For example, {"a","b"} at offset 0 finds child "a" and then asks that child to resolve
	 * offset 1.
	 */
	JsonNode getFromPathImpl(String[] path, int offset) {
		if (null == path) {
			throw new NullPointerException("path");
		} else if ((offset < 0) || (offset >= path.length)) {
			return null;
		}

		JsonNode child = children.get(path[offset]);
		if (child != null) {
			// On the last segment the child itself is the answer, and no further descent happens.
			if (offset == path.length - 1) {
				return child;
			} else {
				return child.getFromPathImpl(path, offset + 1);
			}
		}
		return null;
	}
}
