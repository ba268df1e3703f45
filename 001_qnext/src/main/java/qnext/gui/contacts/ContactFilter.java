package qnext.gui.contacts;

/**
 * A interface for applying state and match criteria removing uninteresting entries from a target.
 *
 */
public interface ContactFilter
{
  /**
   * Returns whether or not the filter is active.
   *
   * @return  Whether or not the filter is active
   */
  public boolean isFilterActive();

  /**
   * Returns whether or not a value matches the filter.
   *
   * @param contact  Contact string
   * @return  Whether or not a value matches the filter
   */
  public boolean matches(String contact);
}
