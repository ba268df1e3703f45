package qnext.external.services.lib.command.core;

/**
 * The registry of the components a task connects, as its host gives it.
 */
public interface TaskHost extends ComponentRegistry {
}
