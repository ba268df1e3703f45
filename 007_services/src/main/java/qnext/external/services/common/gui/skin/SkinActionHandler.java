package qnext.external.services.common.gui.skin;

/**
 * Marks the objects that take the actions of a skinned view; each action is a method of the
 * implementing type.
 */
public interface SkinActionHandler
{
}
