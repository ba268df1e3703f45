package qnext.external.services.common.gui.skin.error;

/**
 * A skinned view could not be built from its skin (a template or component it needs is missing).
 */
public class SkinBuildException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SkinBuildException(String message)
	{
		super(message);
	}
}
