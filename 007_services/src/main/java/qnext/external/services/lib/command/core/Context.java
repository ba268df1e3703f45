package qnext.external.services.lib.command.core;

import qnext.external.services.lib.app.lifecycle.CommandBinder;

/**
 * The context the command hosts of one chain share; a connector hands it from one host to the
 * next. It holds the environment of the chain (the objects its commands look up by type).
 */
public class Context {
	private final RequestBuilder builder = new RequestBuilder();
	private CommandBinder binding;

	/**
	 * The binder that connects the components of this context, made on first use.
	 */
	public synchronized CommandBinder getBinding() {
		if (null == binding) {
			binding = new CommandBinder(this);
		}
		return binding;
	}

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

	public RequestBuilder getServices() {
		return builder;
	}

	/**
	 * The object of that type in the environment; null where there is none.
	 */
	public Object getService(Class type) {
		return builder.get(type);
	}
}
