package qnext.external.services.lib.command.core;

/**
 * The context the command hosts of one chain share; a connector hands it from one host to the
 * next. It holds the environment of the chain (the objects its commands look up by type).
 */
public class Context {
	private final RequestBuilder builder = new RequestBuilder();

	/**
	 * The environment of the chain.
	 */
	public RequestBuilder getBuilder() {
		return builder;
	}

	public RequestBuilder getRequestBuilder() {
		return builder;
	}

	/**
	 * The environment, as the registry its components are looked up in.
	 */
	public RequestBuilder getComponents() {
		return builder;
	}
}
