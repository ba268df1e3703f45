package qnext.external.services.lib.command.core;

/**
 * A stage of a data chain: attach starts it taking input, detach stops that, release frees it.
 */
public interface Filter {
	public void attach();

	public void detach();

	public void release();
}
