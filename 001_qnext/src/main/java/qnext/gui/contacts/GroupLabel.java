package qnext.gui.contacts;

/**
 * The user object of a label node of the contact tree (the root, the visitors...): the text shown
 * and the label's id (1 is the visitors label).
 */
public class GroupLabel
{
  private final String text;
  private final int id;

  public GroupLabel(String text, int id)
  {
    this.text = text;
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  /**
   * The tree shows the label by its text.
   */
  public String toString()
  {
    return text;
  }
}
