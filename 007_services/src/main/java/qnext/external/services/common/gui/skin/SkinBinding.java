package qnext.external.services.common.gui.skin;

/**
 * Names the parts of a skinned view: every key of the view starts with its key prefix.
 */
public abstract class SkinBinding
{
	protected abstract String getKeyPrefix();
}
