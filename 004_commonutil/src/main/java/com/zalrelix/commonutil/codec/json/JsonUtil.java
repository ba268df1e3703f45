/*
 * Provides static entry points for parsing JSON either into a caller's handler or into a JsonNode
 * tree, writing a tree to a string or writer, creating unnamed roots, deep-copying nodes into an
 * object, and dumping a tree as an indented debug text. Tree parsing drives a JsonTreeBuilder
 * through the handler overload and returns its root. Copying recurses through addNodeToObject and
 * addNodeToArray, building a new node of the same type for each source node.
 */
package com.zalrelix.commonutil.codec.json;

import com.zalrelix.commonutil.dev.DbgEx;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;

public final class JsonUtil {

    /**
     * Parsing subscription method.
     * 
     * @param in_
     *            reader for buffered source
     * @param handler_
     *            parser handler, receiving information from the source
     * @throws IOException
     *             reader errors
     * @throws JsonExceptionParse
     *             parsing errors
     * @throws JsonExceptionInterpret
     *             handler errors
     */
    public static void parse(Reader in_, JsonHandlerBase handler_)
            throws IOException, JsonExceptionParse, JsonExceptionInterpret {
        // Each call uses a new parser, so calls share no parser state.
        JsonStreamParser parser = new JsonStreamParser();
        parser.parse(in_, handler_);
        return;
    }

    public static void parse(String src_, JsonHandlerBase handler_)
            throws IOException, JsonExceptionParse, JsonExceptionInterpret {
        parse(new StringReader(src_), handler_);
        return;
    }

    /**
     * Parsing json tree method.
     * 
     * Produces {@link JsonNode JsonNode Tree}
     * 
     * @param in_
     *            reader for buffered source
     * 
     * @throws IOException
     *             readers errors
     * @throws JsonExceptionParse
     *             parsing errors
     * @see JsonNode
     */
    public static JsonNode parse(Reader in_) throws IOException,
            JsonExceptionParse {

        final JsonTreeBuilder handler = new JsonTreeBuilder();
        try {
            parse(in_, handler);
        } catch (JsonExceptionInterpret e) {
            // Errors from the tree builder are rethrown unchecked, which keeps this overload's
            // signature limited to IO and parse errors.
            throw new IllegalStateException(e);
        }

        // After a complete parse, the builder's current node is the root.
        return handler.getRoot();
    }

    public static JsonNode parse(String src_) throws IOException,
            JsonExceptionParse {
        return parse(new StringReader(src_));
    }

    public static String write(JsonNode node_) {
        StringWriter sw = new StringWriter();
        try {
            write(node_, sw);
        } catch (IOException e) {
            // StringWriter does not fail on writes; the wrapping exists only to satisfy the
            // checked signature.
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    public static void write(JsonNode node_, Writer out_) throws IOException {
        node_.toJsonString(out_);
    }

    public static JsonArray createRootArray() {
        return new JsonArray(null);
    }

    public static JsonObject createRootObject() {
        // A root has a null name, so it cannot itself be added as a member of another object.
        return new JsonObject(null);
    }

    private static void addNodeToObject(JsonObject ret_, JsonNode src_) {
        // Each node is rebuilt under its source name, and containers are rebuilt recursively, so
        // the copy shares no node objects with the source. A type not listed here is skipped.
        switch (src_.getType()) {
        case NULL:
            ret_.addNull(src_.getName());
            break;
        case BOOLEAN:
            ret_.addBool(src_.getName(), ((JsonBoolean) src_).getValue());
            break;
        case NUMBER:
            ret_.addNumber(src_.getName(), ((JsonNumber) src_).getValue());
            break;
        case STRING:
            ret_.addString(src_.getName(), ((JsonString) src_).getValue());
            break;
        case ARRAY: {
            // The destination container is attached first and then filled, so the copy proceeds
            // depth-first in source order.
            JsonArray dest = ret_.addArray(src_.getName());
            addChildrenToArray(dest, ((JsonArray) src_).getListChildren());
        }
            break;
        case OBJECT: {
            JsonObject dest = ret_.addObject(src_.getName());
            addChildrenToObject(dest, ((JsonObject) src_).getListChildren());
        }
            break;
        default:
            break;
        }
    }

    /**
     * Names are dropped and elements are appended in the order the source collection yields them.
     */
    private static void addNodeToArray(JsonArray ret_, JsonNode src_) {
        switch (src_.getType()) {
        case NULL:
            ret_.addNull();
            break;
        case BOOLEAN:
            ret_.addBool(((JsonBoolean) src_).getValue());
            break;
        case NUMBER:
            ret_.addNumber(((JsonNumber) src_).getValue());
            break;
        case STRING:
            ret_.addString(((JsonString) src_).getValue());
            break;
        case ARRAY: {
            JsonArray dest = ret_.addArray();
            addChildrenToArray(dest, ((JsonArray) src_).getListChildren());
        }
            break;
        case OBJECT: {
            JsonObject dest = ret_.addObject();
            addChildrenToObject(dest, ((JsonObject) src_).getListChildren());
        }
            break;
        default:
            break;
        }
    }

    private final static void addChildrenToObject(JsonObject dest_,
            Collection<JsonNode> src_) {
        for (final JsonNode child : src_) {
            addNodeToObject(dest_, child);
        }
    }

    private final static void addChildrenToArray(JsonArray dest_,
            Collection<JsonNode> src_) {
        for (final JsonNode child : src_) {
            addNodeToArray(dest_, child);
        }
    }

    /**
     * A named source is copied in as a single member under its own name. An unnamed root source
     * has its children merged straight into toObject, so a member already present under the same
     * name is replaced but keeps its position.
     */
    public static void copyNode(JsonObject toObject_, JsonNodeContainer fromNode_) {
        if (null != fromNode_.getName()) {
            addNodeToObject(toObject_, fromNode_);
        } else {
            addChildrenToObject(toObject_, fromNode_.getListChildren());
        }
    }

    /**
     * Writes one line per node using its toString and indents each level one step deeper than its
     * parent.
     */
    private final static void appendNode(final JsonNode node_, int intent_, StringBuilder out_) {
        out_.append(DbgEx.toStringIndent(intent_));
        out_.append(node_);
        out_.append('\n');
        if (node_ instanceof JsonNodeContainer) {
            JsonNodeContainer container = (JsonNodeContainer) node_;
            for (JsonNode child : container.getListChildren()) {
                appendNode(child, intent_ + 1, out_);
            }
        }
    }

    /**
     * When a name is given it becomes a heading line, and the tree is indented one step deeper.
     * With a name and a null node the output is the name followed by <null>, with no newline. For
     * example, name "cfg", indent 1 and an object with one child give "cfg" at 1, the object at 2
     * and the child at 3.
     */
    public final static String toString(final String name_, final JsonNode node_, final int intent_) {

        StringBuilder sb = new StringBuilder();

        int by = intent_;

        if (null != name_) {
            sb.append(DbgEx.toStringIndent(intent_));
            sb.append(name_);

            if (null != node_) {
                sb.append('\n');
                by++;
            } else {
                sb.append("<null>");
            }
        }

        if (null != node_) {
            appendNode(node_, by, sb);
        }

        return sb.toString();
    }
}
