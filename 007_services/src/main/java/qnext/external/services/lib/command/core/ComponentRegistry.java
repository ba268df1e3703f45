package qnext.external.services.lib.command.core;

/**
 * Connects the components of a part by their ports (see CommandBinder): connect names a
 * component's input getter and output setter, register connects it with the registered ones,
 * unregister disconnects it.
 */
public interface ComponentRegistry {
	public void connect(Object component, String inGetter, String outSetter);

	public void register(Object component);

	public void unregister(Object component);
}
