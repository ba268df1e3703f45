package qnext.external.services.common.sync;

/**
 * A command that one synchronized viewer sends to the others: a property value to apply, the
 * taking of control (ActivationCommand) or a selection (SelectionCommand).
 */
public interface Command
{
}
