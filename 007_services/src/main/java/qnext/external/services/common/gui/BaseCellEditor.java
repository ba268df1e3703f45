package qnext.external.services.common.gui;

import com.zalrelix.skin.ComponentAttributes;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import qnext.external.services.common.gui.dialog.builder.DialogBuilder;
import qnext.external.services.common.gui.skin.ViewSkin;

/**
 * Text editor of a table cell of a builder's dialog. Editing starts from getInitialText; the text
 * typed is kept on stop only when isAcceptedMatch accepts it against that initial text, else the
 * initial text stays. refresh runs on each change of the text.
 */
public abstract class BaseCellEditor extends DefaultCellEditor
{
	protected final DialogBuilder builder;
	protected JTextField textField;
	private String initialText;

	protected BaseCellEditor(DialogBuilder builder)
	{
		super(new JTextField());
		this.builder = builder;
		textField = (JTextField) getComponent();
		textField.removeActionListener(delegate);
		delegate = new EditorDelegate()
		{
			public void setValue(Object value)
			{
				initialText = getInitialText();
				textField.setText(initialText);
			}

			public Object getCellEditorValue()
			{
				return textField.getText();
			}

			public boolean stopCellEditing()
			{
				if (!isAcceptedMatch(textField.getText(), initialText))
					textField.setText(initialText);
				return super.stopCellEditing();
			}
		};
		textField.addActionListener(delegate);
	}

	/**
	 * Sets up the text field: the cell font, Escape cancels the edit and each change of the text
	 * runs refresh.
	 */
	protected void initEditor()
	{
		ComponentAttributes attributes = ViewSkin.getCellAttributes();
		if (null != attributes.getFont())
			textField.setFont(attributes.getFont());
		textField.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (KeyEvent.VK_ESCAPE == e.getKeyCode())
				{
					e.consume();
					cancelCellEditing();
				}
			}
		});
		textField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				refresh();
			}

			public void removeUpdate(DocumentEvent e)
			{
				refresh();
			}

			public void changedUpdate(DocumentEvent e)
			{
				refresh();
			}
		});
	}

	/**
	 * The text that an edit starts from.
	 */
	protected abstract String getInitialText();

	/**
	 * Whether the text typed (matchedKey) is kept in place of the initial text (lastKey).
	 */
	protected abstract boolean isAcceptedMatch(String matchedKey, String lastKey);

	/**
	 * Runs on each change of the text typed.
	 */
	protected abstract void refresh();
}
