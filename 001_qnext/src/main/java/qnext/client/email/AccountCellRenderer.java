package qnext.client.email;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import qnext.search.Contact;

/**
 * Shows a contact of an e-mail account in the lists of the e-mail account dialog: its name (its
 * address when it has none), with its address as the tooltip.
 */
public class AccountCellRenderer extends DefaultListCellRenderer
{
   private static final long serialVersionUID = 1L;

   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
   {
      JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof Contact)
      {
         Contact contact = (Contact)value;
         label.setText(EmailAccountDialog.getDisplayName(contact));
         label.setToolTipText(contact.getEmail());
      }
      return label;
   }
}
