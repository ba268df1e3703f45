/*
 * Base for streaming JSON handlers: package-private final methods receive parse events, keep a
 * JsonPathTracker in step with the nesting, optionally trace, and forward to abstract callbacks
 * that get the tracker as the current path. Starts push onto the tracker before their callback,
 * and ends call their callback before popping. Each primitive is pushed and popped around its own
 * callback. An object key stays set as the tracker's tag between startObjectEntry and
 * endObjectEntry.
 */
package com.zalrelix.commonutil.codec.json;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.ILogger;

public abstract class JsonHandlerBase {
	private static final ILogger logger = com.zalrelix.commonutil.dev.CommonUtilLog.getLogger();
	/**
	 * Logger levels are sampled once at class load; a trace is written only when both these static
	 * flags and the per-instance flags allow it.
	 */
	private final static boolean logInfoEnabled = logger.canLogInfo("Json");
	private final static boolean logWarnEnabled = logger.canLogWarn("Json");

	protected final boolean toTraceInfo;
	protected final boolean toTraceWarn;
	
	private final JsonPathTracker pathTracker = new JsonPathTracker();
	
	public JsonHandlerBase(final boolean toTraceInfo, final boolean toTraceWarn) {
		this.toTraceInfo = toTraceInfo;
		this.toTraceWarn = toTraceWarn;
	}

	public JsonHandlerBase() {
		this(false, false);
	}

	/**
	 * Empty hooks a subclass may override to act at the start and end of the whole document.
	 */
	protected void startJson() throws JsonExceptionInterpret {
	}

	protected void endJson() throws JsonExceptionInterpret {
	}
	
	protected abstract void startObject(final IJsonPath path) throws JsonExceptionInterpret;

	protected abstract void endObject(final IJsonPath path) throws JsonExceptionInterpret;

	protected abstract void startArray(final IJsonPath path) throws JsonExceptionInterpret;

	protected abstract void endArray(final IJsonPath path) throws JsonExceptionInterpret;
	
	protected abstract void primitive(final IJsonPath path, final Number value) throws JsonExceptionInterpret;

	protected abstract void primitive(final IJsonPath path, final String value) throws JsonExceptionInterpret;

	protected abstract void primitive(final IJsonPath path, final Boolean value) throws JsonExceptionInterpret;

	protected abstract void primitive(final IJsonPath path) throws JsonExceptionInterpret;
	
	/**
	 * Indents the message by the current tracker depth.
	 */
	protected void traceInfo(final String msg) {
		traceInfo(msg, currentDepth());
	}

	protected void traceInfo(final String msg, final int depth) {
		if (logInfoEnabled && toTraceInfo) {
			logger.traceInfo("Json", DbgEx.toStringIndent(depth) + msg);
		}
	}
	
	protected void traceWarn(final Exception e) {
		if (logWarnEnabled && toTraceWarn) {
			logger.traceWarn("Json", e);
		}
	}
	
	protected void traceWarn(final String msg) {
		if (logWarnEnabled && toTraceWarn) {
			logger.traceWarn("Json", msg);
		}
	}	

	final void startJSONInt() throws JsonExceptionInterpret {
		// Checking the flag first avoids building the message string when instance tracing is off.
		if (toTraceInfo) {
			traceInfo("startJSON=" + pathTracker);
		}
		startJson();
	}

	final void endJSONInt() throws JsonExceptionInterpret {
		if (toTraceInfo) {
			traceInfo("endJSON=" + pathTracker);
		}
		endJson();
	}

	final boolean startObjectEntry(final String key) throws JsonExceptionParse, JsonExceptionInterpret {
		pathTracker.setTag(key);
		
		if (toTraceInfo) {
			traceInfo("startObjectEntry=" + pathTracker);
		}
		
		return true;
	}

	final boolean endObjectEntry() throws JsonExceptionInterpret {
		pathTracker.clearTag();
		
		if (toTraceInfo) {
			traceInfo("endObjectEntry="  + pathTracker);
		}
		
		return true;
	}
	
	final boolean startObjectInt() throws JsonExceptionInterpret {
		pathTracker.pushObject();
		pathTracker.reset();
		
		if (toTraceInfo) {
			traceInfo("startObject=" + pathTracker);
		}
		
		startObject(pathTracker);
		
		return true;
	}
	
	final boolean endObjectInt() throws JsonExceptionInterpret {
		pathTracker.reset();
		
		if (toTraceInfo) {
			traceInfo("endObject=" + pathTracker);
		}
		
		// endObject runs before pathTracker.popB(). The same ordering applies to endArray and
		// popA().
		endObject(pathTracker);
		pathTracker.popB();
		
		return true;
	}

	final boolean startArrayInt() throws JsonExceptionInterpret {
		pathTracker.pushArray();
		pathTracker.reset();
		
		if (toTraceInfo) {
			traceInfo("startArray=" + pathTracker);
		}
		
		startArray(pathTracker);
		
		return true;
	}

	final boolean endArrayInt() throws JsonExceptionInterpret {
		pathTracker.reset();
		
		if (toTraceInfo) {
			traceInfo("endArrayInt=" + pathTracker);
		}
		
		endArray(pathTracker);
		pathTracker.popA();
		
		return true;
	}

	/**
	 * Dispatches on the value's runtime type to the matching primitive overload, and null goes to
	 * the path-only overload. A value of any other type reaches no callback but is still pushed
	 * and popped.
	 */
	final boolean primitiveInt(final Object value) throws JsonExceptionInterpret {
		pathTracker.pushNamed();
		pathTracker.reset();
		
		if (toTraceInfo) {
			traceInfo("primitiveInt=" + pathTracker + " [ " + value + " ]");
		}
		
		if (value instanceof Number) {
			primitive(pathTracker, (Number) value); 
		} else if (value instanceof String) {
			primitive(pathTracker, (String) value);
		} else if (value instanceof Boolean) {
			primitive(pathTracker, (Boolean) value);
		} else if (value == null) {
			primitive(pathTracker);
		}      
		
		pathTracker.reset();
		pathTracker.popC();
		
		return true;
	}

	private final int currentDepth() {
		return null != pathTracker ? pathTracker.size() : 0;
	}
}
