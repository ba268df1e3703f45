/*
 * A skinned dialog that shows a two-column key/value table whose value column is edited as text,
 * or through a drop-down for rows that have options. initComponents takes the table, icon and
 * buttons from the DialogBuilder and installs a model whose editability comes from isEditableCell.
 * It then calls onInit and updateProperties, which subclasses use to fill rows through putValue,
 * setRowOptions and setRowHighlighted. Those calls locate rows by key, so options and highlighting
 * apply only to rows already added. OK runs onAction, F2 starts editing, and Escape hides the
 * dialog.
 */
package qnext.external.services.common.gui.dialog;

import com.zalrelix.skin.ComponentAttributes;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinException;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import qnext.external.services.common.gui.BaseCellEditor;
import qnext.external.services.common.gui.dialog.builder.DialogBuilder;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinContainer;
import qnext.external.services.common.gui.skin.SkinnedDialog;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.services.api.SkinAPI;

public class EditableTablePanel extends SkinnedDialog {

    protected DialogBuilder dialogBuilder;
    private Icon icon;
    private boolean editable;
    private boolean enabled;
    private InstanceTable table;
    protected DefaultTableModel tableModel;
    private KeyHandler keyHandler;
    /**
     * Maps an Integer row index to that row's option model; created on the first setRowOptions
     * call, and null means no row uses a drop-down.
     */
    private HashMap comboModels; // 用于下拉框编辑器，参见 DefaultCellEditor
    /**
     * Integer row indices whose key cell is drawn with the highlight font.
     */
    private HashSet highlightedRows = new HashSet();
    /**
     * Captured in initComponents before anything changes the table, so setEnabled can restore it.
     */
    private Color defaultBackground; // Table 的默认背景色
    private boolean iconsVisible;
    private int disposeState = 0; // 0 未处理，1 已开始销毁

    public EditableTablePanel(SkinContainer parent, boolean heavyWeightDialog) throws SkinException {
        super(parent, heavyWeightDialog);
    }
    
    public EditableTablePanel(SkinContainer parent) throws SkinException {
        super(parent);
    }
    
    /**
     * Parents the builder to the skin's frame, and also to it as parent dialog when that frame is
     * a SkinDialog; c must be EditableTablePanel or a subclass, or the final cast fails.
     */
    public static EditableTablePanel create(ViewSkin skin, boolean heavy, Class c) {
        DialogBuilder dialogBuilder = new DialogBuilder();
        dialogBuilder.setHeavyWeight(heavy);
        dialogBuilder.getParentSettings().setSkinApi(skin.getSkinApi());
        dialogBuilder.getParentSettings().setParentFrame(skin.getSkinFrame().getFrame());
        SkinFrame frame = skin.getSkinFrame();
        if (frame instanceof SkinDialog) {
            dialogBuilder.getParentSettings().setParentDialog((JDialog)(SkinDialog)frame);
        }
        return (EditableTablePanel)dialogBuilder.createDialog(c);
    }

    public void initComponents() {
        dialogBuilder = (DialogBuilder) getBuilder();
        icon = dialogBuilder.getIcon();
        table = ((DialogBuilder) getBuilder()).getTable();
        defaultBackground = table.getBackground();
        // Typing on a row does not start an edit by itself; edits start by F2 through KeyHandler,
        // or by a single click through the cell editor.
        table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
        table.setShowHorizontalLines(false);
        table.setCellSelectionEnabled(false);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Columns are added after setModel so the table builds its column model from them, and
        // getColumn(0) and getColumn(1) below then exist.
        tableModel = new EditableTableModel();
        table.setModel(tableModel);
        tableModel.addColumn(getLabel(SkinLabels.KEY));
        tableModel.addColumn(getLabel(SkinLabels.VALUE));

        TableColumnModel columnModel = table.getColumnModel();
        TableColumn column0 = columnModel.getColumn(0);
        column0.setCellRenderer(new CellRenderer());
        column0.setWidth(115);
        // Force to calculate new width
        table.getTableHeader().setResizingColumn(column0);
        // With column0 marked as resizing, doLayout fits the other column around its new 115-pixel
        // width instead of recomputing widths from preferred widths.
        table.doLayout();
        // Cleared at once so later layouts use the normal width distribution.
        table.getTableHeader().setResizingColumn(null);
        TableColumn column1 = columnModel.getColumn(1);
        column1.setCellRenderer(new CellRenderer());
        // One editor serves the whole value column and switches per row between text and drop-down
        // editing.
        ComboCellEditor ce = new ComboCellEditor();
        ce.setClickCountToStart(1);
        column1.setCellEditor(ce);
        // The hooks run after the model, renderers and editor exist, so overrides can add rows and
        // options.
        onInit();
        updateProperties();
        // All three registrations share this one handler; the table's grandparent is the scroll
        // pane when the table sits in one.
        keyHandler = new KeyHandler();
        addKeyListener(keyHandler);
        // 下面两个需要 keyHandler
        table.getParent().getParent().addKeyListener(keyHandler);
        table.addKeyListener(keyHandler);
        dialogBuilder.getOkButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onAction();
            }
        });
        table.setRowHeight(18);
        getSkinContentPane().resizeComponents();
    }

    public void setIconsVisible(boolean visible) {
        this.iconsVisible = visible;
    }
    
    public void setMessage(String s) {
        dialogBuilder.getMessageLabel().setText("[b]" + s + "[/b]");
    }
    
    /**
     * Ignored once destroy has begun. Couples editing with the enabled look and the OK button,
     * whereas setEditMode only switches which buttons show.
     */
    protected void setEditable(boolean b) {
        if (1 == disposeState) return;
        editable = b;
        setEnabled(editable);
        dialogBuilder.getOkButton().setEnabled(editable);
    }

    /**
     * Leaves enabled and the OK button's enabled flag alone. OK becomes the default button only
     * when entering edit mode; leaving it keeps the current default.
     */
    public void setEditMode(boolean b) {
        this.editable = b;
        InstanceButton editButton = dialogBuilder.getEditButton();
        InstanceButton okButton = dialogBuilder.getOkButton();
        InstanceButton resetButton = dialogBuilder.getResetButton();
        editButton.setVisible(!b);
        okButton.setVisible(b);
        resetButton.setVisible(b);
        if (true == b) {
            editButton.setDefault(false);
            okButton.setDefault(true);
        }
        getSkinContentPane().resizeComponents();
    }

    /**
     * Renderers read enabled to drop the selection highlight. The scroll pane is made opaque in
     * the table colour so the area below the last row matches the rows.
     */
    public void setEnabled(boolean b) {
        enabled = b;
        table.setBackground(defaultBackground);
        Container ancestor = table.getParent().getParent();
        if (ancestor instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) ancestor;
            scrollPane.setOpaque(true);
            scrollPane.setBackground(table.getBackground());
        }
    }

    protected void onInit() {
    }

    protected void updateProperties() {
    }

    protected void onAction() {
    }

    /**
     * Updates the first row whose key matches, or else appends one, so repeated calls with the
     * same key never add a second row.
     */
    protected void putValue(String key, String value) {
        int row = findRow(key);
        if (-1 != row) {
            tableModel.setValueAt(value, row, 1);
        } else {
            Vector v = new Vector();
            v.add(key);
            v.add(value);
            tableModel.addRow(v);
        }
    }

    // 下拉框的选择项，设置后显示为下拉框
    protected void setRowOptions(String key, String[] values) {
        // Options are stored by row index, so a key not yet added through putValue is ignored; a
        // later call for the same key replaces the earlier list.
        int row = findRow(key);
        if (-1 == row) return;
        if (null == comboModels) {
            comboModels = new HashMap();
        }
        comboModels.put(new Integer(row), new DefaultComboBoxModel(values));
    }
    
    // 表体行是否高亮
    protected void setRowHighlighted(String key, boolean isHighlighted) {
        // Ignored for unknown keys; Integer compares by value, so removing a row that is not
        // highlighted does nothing.
        int row = findRow(key);
        if (-1 == row) return;
        Integer r = new Integer(row);
        if (true == isHighlighted) {
            highlightedRows.add(r);
        } else {
            highlightedRows.remove(r);
        }
    }

    /**
     * After the builder is cleared here, methods that reach dialogBuilder, such as setMessage,
     * would fail with NullPointerException.
     */
    protected void doDisposeInSwingThread() {
        dialogBuilder.destroy();
        dialogBuilder = null;
        // 释放第二列的编辑器
        table.getColumnModel().getColumn(1).setCellEditor(null);
        super.doDisposeInSwingThread();
    }

    private DefaultComboBoxModel getComboModel(int row) {
        return (null == comboModels) ? null : (DefaultComboBoxModel)comboModels.get(new Integer(row));
    }

    /**
     * Scans column 0 linearly and returns the first match or -1; key must not be null, since
     * equals is called on it.
     */
    protected int findRow(String key) {
        int rowCount = tableModel.getRowCount();
        for (int row = 0; row < rowCount; ++row) {
            if (key.equals(tableModel.getValueAt(row, 0))) {
                return row;
            }
        }
        return -1;
    }

    protected String formatSize(long bytes) {
        return Toolbox.bytesToDisplay(bytes, " bytes", " KB", " MB");
    }

    // F2 编辑当前行
    public void editSelectedRow() {
        // With no selection the row is -1, and JTable.editCellAt then returns false without
        // starting an edit.
        editRow(table.getSelectedRow());
    }

    private void editRow(int row) {
        table.editCellAt(row, 1);
        Component component = table.getEditorComponent();
        // Selecting the whole text lets typing replace the value. For a combo box, the editor's
        // own component takes focus, not the combo box.
        if (component instanceof JTextField) {
            ((JTextField)component).selectAll();
            component.requestFocus();
        } else if (component instanceof JComboBox) {
            ComboBoxEditor cbe = ((JComboBox)component).getEditor();
            cbe.selectAll();
            cbe.getEditorComponent().requestFocus();
        }
    }

    /**
     * Keys in column 0 are never editable; the row is not consulted, so every value cell follows
     * the editable flag.
     */
    protected boolean isEditableCell(int row, int column) {
        if (false == editable) {
            return false;
        }
        // 第一列不可编辑
        if (0 == column) {
            return false;
        }
        return true;
    }
    
    /**
     * Takes editable as it is when the combo box is created; the renderer and the editor each
     * create theirs once, so later changes do not reach an existing combo box.
     */
    protected InstanceComboBox createComboBox(SkinAPI skin) {
        InstanceComboBox cb = skin.getUtility().createTemplateComboBox();
        cb.setEditable(editable);
        return cb;
    }

    @Override
    public void destroy() {
        // The check outside the lock skips locking on repeat calls; the check inside lets only the
        // first thread set disposeState to 1 and reach super.destroy().
        if (disposeState == 0) {
            synchronized (this) {
                if (disposeState == 0) {
                    disposeState = 1;
                } else {
                    return;
                }
            }
        } else if (disposeState == 1) {
            return;
        }
        super.destroy();
    }

    // 键盘处理
    private class KeyHandler extends KeyAdapter {

        public void keyPressed(KeyEvent e) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_F2: // 编辑
                    e.consume(); // 阻止事件继续传递
                    editSelectedRow();
                    break;
                case KeyEvent.VK_ESCAPE: // 取消
                    // Escape while a cell is being edited does not hide the dialog.
                    if (false == table.isEditing()) {
                        setVisible(false);
                    }
                    break;
            }
        }
    }

    private class EditableTableModel extends DefaultTableModel {

        public boolean isCellEditable(int row, int column) {
            return EditableTablePanel.this.isEditableCell(row, column);
        }
    }

    protected class CellRenderer extends DefaultTableCellRenderer {

        private Border cellBorder = new EmptyBorder(0, 4, 0, 0);
        private InstanceComboBox comboEditor;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Fix default background
            if (false == enabled) {
                // A disabled panel draws no cell as selected or focused, so no selection colour
                // shows.
                isSelected = hasFocus = false;
            }
            ComponentAttributes attributes = ViewSkin.getDefaultAttributes();
            if (column == 0) {
                // Key cells are always drawn unselected; the icon is set only when icons are
                // visible and one was supplied.
                super.getTableCellRendererComponent(table, value, false, false, row, column);
                setForeground(attributes.getForeground());
                if (true == highlightedRows.contains(new Integer(row))) {
                    setFont(ViewSkin.getHighlightAttributes().getFont());
                } else {
                    setFont(attributes.getFont());
                }
                if (true == iconsVisible) {
                    if (null != icon) {
                        setIcon(icon);
                    }
                }
                return this;
            }

            // 不是 key 列，第二列，可编辑时为下拉框，不可编辑时显示 value 值。
            DefaultComboBoxModel model = getComboModel(row);
            // Plain text when the panel is not editable or the row has no options; the padding
            // border goes on after super, which sets its own border.
            if ((false == editable) || (null == model)) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setForeground(attributes.getForeground());
                if (null == getIcon()) {
                    setBorder(cellBorder);
                }
                return this;
            }

            // 可编辑下拉框
            if (null == comboEditor) { // 以下属性只需要设置一次
                comboEditor = createComboBox(dialogBuilder.getSkinApi());
                if (false == enabled) comboEditor.setEnabled(false);
            }
            if (isSelected) {
                comboEditor.setForeground(attributes.getForeground());
                comboEditor.setBackground(table.getSelectionBackground());
            } else {
                comboEditor.setForeground(attributes.getForeground());
                comboEditor.setBackground(table.getBackground());
            }
            comboEditor.setFont(attributes.getFont());
            comboEditor.setSelectedItem(value);
            return comboEditor;
        }
    }

    protected class ComboCellEditor extends BaseCellEditor {

        private InstanceComboBox comboBox;
        private DefaultCellEditor.EditorDelegate comboDelegate;
        /**
         * Field initializers run after the superclass constructor, so this keeps the delegate that
         * constructor installed, for plain text rows.
         */
        private final DefaultCellEditor.EditorDelegate originalDelegate = delegate;

        public ComboCellEditor() {
            super(dialogBuilder);
            initEditor();
            textField.setBorder(new EmptyBorder(0, 4, 0, 2));
        }

        @Override
        protected String getInitialText() {
            int row = table.getSelectedRow();
            return (String)tableModel.getValueAt(row, 1);
        }

        @Override
        protected boolean isAcceptedMatch(String matchedKey, String lastKey) {
            return true;
        }

        @Override
        protected void refresh() {
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Rows without options switch back to the original delegate and the inherited text
            // editing.
            DefaultComboBoxModel model = getComboModel(row);
            if (null == model) { // 不是下拉框，使用默认的编辑方式
                delegate = originalDelegate;
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
            if (null == comboBox) {
                comboBox = createComboBox(dialogBuilder.getSkinApi());
                comboBox.setMaximumRowCount(5);
                final JComponent editorComponent = (JComponent)comboBox.getEditor().getEditorComponent();
                editorComponent.addFocusListener(new FocusAdapter() {
                    // 丢失焦点关闭编辑器，这也允许在点空白处关闭编辑器
                    public void focusLost(FocusEvent e) {
                        stopCellEditing();
                    }
                });
                editorComponent.setNextFocusableComponent(table);

                comboDelegate = new DefaultCellEditor.EditorDelegate() {

                    public void setValue(Object value) {
                        comboBox.setSelectedItem(value);
                    }

                    public Object getCellEditorValue() {
                        Object item = comboBox.getSelectedItem();
                        // Returns the selected item as a trimmed string, or null when nothing is
                        // selected.
                        return (null == item) ? null : item.toString().trim();
                    }

                    // 停止编辑的地方，修改 item 所指向的内容
                    public boolean stopCellEditing() {
                        // Sends the combo box an action event before the inherited stopCellEditing
                        // ends the edit.
                        comboBox.actionPerformed(new ActionEvent(ComboCellEditor.this, 0, ""));
                        return super.stopCellEditing();
                    }
                };
                comboBox.addActionListener(delegate);
            }
            // The shared combo box takes this row's option model. Making comboDelegate current and
            // loading the cell value routes the inherited editor calls through the combo box.
            comboBox.setModel(model);
            delegate = comboDelegate;
            delegate.setValue(value);
            return comboBox;
        }
    }
}
