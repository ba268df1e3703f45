package qnext.external.services.lib.command.core;

/**
 * The context the command hosts of one chain share; a connector hands it from one host to the
 * next.
 */
public class Context {
}
