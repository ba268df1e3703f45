package qnext.external.services.common.gui.skin;

/**
 * Settings of a skinned view that are stored and copied as a whole.
 */
public interface SkinConfig extends Cloneable
{
	/**
	 * Brings dependent values up to date; with reset they return to their defaults.
	 */
	public void update( boolean reset );

	public Object clone() throws CloneNotSupportedException;
}
