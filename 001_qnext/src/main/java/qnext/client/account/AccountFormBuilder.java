/*
 * Builds three GridBag pages of labelled Swing fields and hooks each one to the wizard's values in
 * both directions. Each add method puts a row on its page, attaches a listener that writes edits
 * into the wizard, and stores a Runnable that copies the wizard's value back into the field.
 * refresh runs all of those Runnables; initialize calls it once after the pages are built and
 * again on every wizard change while the wizard is enabled, so the fields show values the wizard
 * loads later.
 */
package qnext.client.account;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import qnext.client.server.ClientContext;

/**
 * Builds the pages of the account wizard: the account (name, password and its confirmation,
 * e-mail address and the account's options), the person (names, gender, birthday) and the
 * addresses and phones. Each field shows its value of the wizard and writes every change back;
 * the fields are filled again when the wizard is enabled (after it loaded the account to edit).
 *
 * The values are those the server's details take, by index: 0 name, 1 password, 2 first name,
 * 3 last name, 4 middle name, 5 e-mail, 6 gender ("1" male, "2" female), 7 birthday (yyyy.MM.dd),
 * 8 country, 9 city, 10 state, 11 address, 12 zip, 13 home phone, 14 work phone, 15 fax,
 * 16 mobile phone, 17 e-mail shared ("1" or "0").
 */
class AccountFormBuilder
{
   /**
    * Indexed like the gender combo box's items (blank, male, female), so a selected index maps
    * straight to the stored value.
    */
   private static final String[] GENDERS = { "", "1", "2" };

   private final CreateAccountWizard wizard;
   private final ClientContext client;
   /**
    * One Runnable per field, in the order the fields were added; each copies its wizard value into
    * its own field.
    */
   private final ArrayList refreshers = new ArrayList();

   AccountFormBuilder(CreateAccountWizard wizard, ClientContext client)
   {
      this.wizard = wizard;
      this.client = client;
   }

   private String text(String key)
   {
      return client.properties.findStringTableEntry(key);
   }

   /** Adds the pages to the wizard. */
   void initialize()
   {
      JPanel account = newPage();
      addText(account, "create.field.name", 0, new JTextField());
      addText(account, "create.field.password", 1, new JPasswordField());
      addText(account, "create.field.confirm", CreateAccountWizard.CONFIRM_INDEX, new JPasswordField());
      addText(account, "create.field.email", 5, new JTextField());
      addFlag(account, "create.field.emailshare", 17);
      addOption(account, "create.option.autocheck", true);
      addOption(account, "create.option.notify", false);
      wizard.addPage(account);

      JPanel person = newPage();
      addText(person, "create.field.first", 2, new JTextField());
      addText(person, "create.field.middle", 4, new JTextField());
      addText(person, "create.field.last", 3, new JTextField());
      addGender(person);
      addText(person, "create.field.birthday", 7, new JTextField());
      wizard.addPage(person);

      JPanel address = newPage();
      addText(address, "create.field.country", 8, new JTextField());
      addText(address, "create.field.state", 10, new JTextField());
      addText(address, "create.field.city", 9, new JTextField());
      addText(address, "create.field.address", 11, new JTextField());
      addText(address, "create.field.zip", 12, new JTextField());
      addText(address, "create.field.home", 13, new JTextField());
      addText(address, "create.field.work", 14, new JTextField());
      addText(address, "create.field.mobile", 16, new JTextField());
      addText(address, "create.field.fax", 15, new JTextField());
      wizard.addPage(address);

      // Refreshing only while enabled keeps the fields from being rewritten while the wizard is
      // disabled; the values are loaded once it is enabled again.
      wizard.addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            if (wizard.isEnabled())
            {
               refresh();
            }
         }
      });
      refresh();
   }

   /** Fills every field with its value of the wizard. */
   private void refresh()
   {
      for (int i = 0; i < refreshers.size(); i++)
      {
         ((Runnable)refreshers.get(i)).run();
      }
   }

   private JPanel newPage()
   {
      JPanel page = new JPanel(new GridBagLayout());
      page.setOpaque(false);
      return page;
   }

   private void addRow(JPanel page, String labelKey, JComponent field)
   {
      // Every row adds exactly two components, a label and a field, so the count halved gives the
      // next free row: a page holding three rows has 6 components and the next row is 3.
      int row = page.getComponentCount() / 2;
      GridBagConstraints c = new GridBagConstraints();
      c.gridy = row;
      c.insets = new Insets(4, 8, 4, 8);
      c.anchor = GridBagConstraints.WEST;
      // Checkbox rows pass a null key and get an empty label, which keeps the
      // two-components-per-row count intact.
      page.add(new JLabel(labelKey == null ? "" : text(labelKey)), c);
      c.gridx = 1;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      page.add(field, c);
   }

   private void addText(JPanel page, String labelKey, final int index, final JTextComponent field)
   {
      addRow(page, labelKey, field);
      field.getDocument().addDocumentListener(new DocumentListener()
      {
         public void insertUpdate(DocumentEvent e) { wizard.setValue(index, field.getText()); }
         public void removeUpdate(DocumentEvent e) { wizard.setValue(index, field.getText()); }
         public void changedUpdate(DocumentEvent e) { wizard.setValue(index, field.getText()); }
      });
      refreshers.add(new Runnable()
      {
         public void run()
         {
            String value = wizard.getValue(index);
            // setText fires this field's document listener, which writes the text back into the
            // wizard, so the field is left alone when it already shows the value.
            if (!field.getText().equals(value))
            {
               field.setText(value == null ? "" : value);
            }
         }
      });
   }

   /** A yes/no value kept as "1" or "0". */
   private void addFlag(JPanel page, String labelKey, final int index)
   {
      final JCheckBox box = new JCheckBox(text(labelKey));
      box.setOpaque(false);
      addRow(page, null, box);
      box.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            wizard.setValue(index, box.isSelected() ? "1" : "0");
         }
      });
      refreshers.add(new Runnable()
      {
         public void run()
         {
            // Any value other than "1", including null, leaves the box unchecked.
            box.setSelected("1".equals(wizard.getValue(index)));
         }
      });
   }

   /** The account's options: check for updates automatically, or tell of updates. */
   private void addOption(JPanel page, String labelKey, final boolean autoCheck)
   {
      final JCheckBox box = new JCheckBox(text(labelKey));
      box.setOpaque(false);
      addRow(page, null, box);
      box.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The same method serves both options; autoCheck picks which wizard setter and getter
            // the box is tied to.
            if (autoCheck)
               wizard.setAutoCheck(box.isSelected());
            else
               wizard.setNotifyUpdates(box.isSelected());
         }
      });
      refreshers.add(new Runnable()
      {
         public void run()
         {
            box.setSelected(autoCheck ? wizard.getAutoCheck() : wizard.getNotifyUpdates());
         }
      });
   }

   private void addGender(JPanel page)
   {
      final JComboBox box = new JComboBox(new String[] { "", text("create.gender.male"), text("create.gender.female") });
      addRow(page, "create.field.gender", box);
      box.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // No selection gives -1, which is stored as "" like the blank first item.
            int i = box.getSelectedIndex();
            wizard.setValue(6, GENDERS[i < 0 ? 0 : i]);
         }
      });
      refreshers.add(new Runnable()
      {
         public void run()
         {
            // A stored "2" selects index 2. A value missing from GENDERS, such as null, leaves the
            // selection unchanged. The index check avoids selecting again, which would fire the
            // action listener and write the same value back.
            String value = wizard.getValue(6);
            for (int i = 0; i < GENDERS.length; i++)
            {
               if (GENDERS[i].equals(value) && box.getSelectedIndex() != i)
               {
                  box.setSelectedIndex(i);
               }
            }
         }
      });
   }
}
