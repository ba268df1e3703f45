package qnext.external.services.lib.command.core;

/**
 * Connects the components of a context by their ports (see CommandBinder): bind names a
 * component's input getter and output setter, attach connects it, detach disconnects it.
 */
public interface Binding {
	public void bind(Object component, String inGetter, String outSetter);

	public void attach(Object component);

	public void detach(Object component);
}
