/*
 * Builds a JsonNode tree from streaming parser callbacks. The field current holds the container
 * being filled. A start callback creates a container, attaches it to current, and makes it the new
 * current. An end callback climbs back to the parent unless no path items remain after the cursor.
 * Primitive callbacks attach a leaf and leave current unchanged. Each node's name is taken from
 * the last path item, after the cursor has been moved there.
 */
package com.zalrelix.commonutil.codec.json;

// SAX style parsing
final class JsonTreeBuilder extends JsonHandlerBase {

	/**
	 * Both flags are evaluated once, when the class loads, and are passed to the handler base.
	 */
	private static final boolean toTraceInfo = com.zalrelix.commonutil.dev.CommonUtilLog.getLogger()
			.canLogInfo("Json");

	private static final boolean toTraceWarn = com.zalrelix.commonutil.dev.CommonUtilLog.getLogger()
			.canLogWarn("Json");


	public JsonTreeBuilder() {
		super(toTraceInfo, toTraceWarn);
	}

	public JsonNode getRoot() {
		return current;
	}

	public void startJson() {
		// The builder can be used only once: a second document fails because the root from the
		// first is still held.
		if (current != null) {
			throw new IllegalStateException("JSON root is already created :"
					+ current);
		}
	}

	public void endJson() {
		if (current == null) {
			throw new IllegalStateException("Json Root Must not be null");
		} else if (current.getParent() != null) {
			throw new IllegalStateException("Json Root Must not have parent");
		}
	}

	public void startArray(IJsonPath path) {
		if (current != null) {

			// Complete tag
			path.movePos(path.getSizeRemain());
			// Moving the cursor to the last path item makes that item's tag the name of the new
			// container.
			JsonNode node = new JsonArray(path.currentTag());
			if (current instanceof JsonNodeContainer) {
				((JsonNodeContainer) current).addChild(node);
			}
			current = node;

		} else {
			// The first container becomes the root; it has no name and is attached to nothing.
			current = new JsonArray(null);
		}
	}

	public void endArray(IJsonPath path) {

		// current climbs to the parent only when path items remain after the cursor; with none
		// left it stays put, so getRoot still returns the root after the outermost end.
		int left = path.getSizeRemain();
		if (left > 0) {
			current = current.getParent();
		}
	}

	public void startObject(IJsonPath path) {
		if (current != null) {

			// Complete tag
			path.movePos(path.getSizeRemain());
			JsonNode node = new JsonObject(path.currentTag());
			if (current instanceof JsonNodeContainer) {
				((JsonNodeContainer) current).addChild(node);
			}
			current = node;

		} else {
			current = new JsonObject(null);
		}
	}

	public void endObject(IJsonPath path) {

		int left = path.getSizeRemain();
		if (left > 0) {
			current = current.getParent();
		}
	}

	/**
	 * A leaf does not change current, so following siblings are attached to the same container.
	 */
	public void primitive(IJsonPath path, Number num_) {
		path.movePos(path.getSizeRemain());
		JsonNode node = new JsonNumber(path.currentTag(), num_);
		if (current instanceof JsonNodeContainer) {
			((JsonNodeContainer) current).addChild(node);
		}
	}

	public void primitive(IJsonPath path, String str_) {

		path.movePos(path.getSizeRemain());
		JsonNode node = new JsonString(path.currentTag(), str_);
		if (current instanceof JsonNodeContainer) {
			((JsonNodeContainer) current).addChild(node);
		}
	}

	public void primitive(IJsonPath path, Boolean bool_) {

		path.movePos(path.getSizeRemain());
		JsonNode node = new JsonBoolean(path.currentTag(), bool_);
		if (current instanceof JsonNodeContainer) {
			((JsonNodeContainer) current).addChild(node);
		}
	}

	public void primitive(IJsonPath path) {

		path.movePos(path.getSizeRemain());
		JsonNode node = new JsonNull(path.currentTag());
		if (current instanceof JsonNodeContainer) {
			((JsonNodeContainer) current).addChild(node);
		}
	}

	private JsonNode current;
}
