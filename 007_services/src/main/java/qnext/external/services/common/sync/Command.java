package qnext.external.services.common.sync;

/**
 * A command that one synchronized viewer sends to the others: a property value to apply, the
 * taking of control (ActivationCommand) or a selection (SelectionCommand). Commands travel between
 * the viewers' clients and the sharer's service as serialized objects.
 */
public interface Command extends java.io.Serializable
{
}
