/*
 * Shows a live, read-only table of resource requests, with one row per ResourceItem keyed by its
 * request ID. Callers add a row with addResourceItem and then patch it through the update methods.
 * Each of these queues its work with SwingUtilities.invokeLater, so the table model is only
 * touched on the event dispatch thread. A row must be added before any update can find it. OK,
 * Cancel, Escape and the window close button all just dispose the dialog.
 */
package qnext.client.redirect.resource;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class ResourceRequestDialog extends JDialog {
    public static final int RET_OK = 1;
    private boolean dialogOpen = true;
    private JPanel contentPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JScrollPane scrollPane;
    private JTable resTable;
    /**
     * Indexes into the eleven model columns in constructor order, e.g. 2 is ReqID and 10 is
     * Status. Changing the column list means changing these and toTableRow together.
     */
    private static final int REQ_ID_COLUMN = 2;
    private static final int STATUS_COLUMN = 10;
    private static final int MIME_COLUMN = 5;
    private static final int SIZE_COLUMN = 6;
    private static final int COMPRESSED_COLUMN = 7;
    private static final int SENT_COLUMN = 8;

    public ResourceRequestDialog() {
        // Must run first: it creates contentPanel, the buttons and scrollPane that the following
        // lines use.
        $$$setupUI$$$();
        setContentPane(contentPanel);
        setModal(false);
        // Pressing Enter triggers OK, which disposes the dialog.
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        // call onCancel() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        // call onCancel() on ESCAPE
        contentPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Keeps the table scrolled to the newest rows. When a change is not part of a drag, the
        // bar is forced to its maximum. During a drag it stays where the user put it only while
        // the value is below the maximum minus the bar's pixel height; otherwise it snaps to the
        // bottom. Example: with a maximum of 1000 and a height of 300, dragging to 600 stays,
        // while dragging to 750 jumps to 1000.
        scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
                boolean keepRatherThanScroll = true;
                if (adjustmentEvent.getValueIsAdjusting()) {
                    if (adjustmentEvent.getAdjustable().getValue() < scrollPane.getVerticalScrollBar().getMaximum() - scrollPane.getVerticalScrollBar().getHeight()) {
                        keepRatherThanScroll = false;
                    } else {
                        keepRatherThanScroll = true;
                    }
                }
                if (keepRatherThanScroll) {
                    adjustmentEvent.getAdjustable().setValue(adjustmentEvent.getAdjustable().getMaximum());
                }
            }
        });

        // The table is built here rather than in the layout method, and it is placed into the
        // scroll pane's viewport afterwards.
        resTable = new JTable();
        resTable.setModel(
                new DefaultTableModel(
                        new Object[][]{},
                        new String[]{
                                "UID", "Zone", "ReqID", "ResID", "SrvReqID", "Mime", "Size", "Compressed", "Sent", "Start", "Status"}) {
                    // Column classes let JTable pick renderers, so the Long columns display as
                    // numbers; each array needs one entry per header.
                    Class[] columnClasses = {Integer.class, String.class, String.class, String.class, String.class, String.class, Long.class, Long.class, Long.class, String.class, String.class};
                    // Every entry is false, so no cell can be edited from the UI.
                    boolean[] editable = {false, false, false, false, false, false, false, false, false, false, false};

                    @Override
                    public Class getColumnClass(int columnIndex) {
                        return columnClasses[columnIndex];
                    }

                    @Override
                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return editable[columnIndex];
                    }
                }
        );
        resTable.setName("resTable");
        scrollPane.setViewportView(resTable);
        scrollPane.setMinimumSize(new Dimension(900, 300));
    }

    /**
     * Builds a row in column order from the item. Compressed starts equal to size, Sent starts at
     * 0 and Status starts at "pending" whatever the item holds. The item's start time must be
     * non-null.
     */
    Vector toTableRow(ResourceItem i) {
        Vector row = new Vector();
        row.add(i.getRequestorUID());
        row.add("Zone " + i.getZoneID());
        row.add(i.getRequestID());
        row.add(i.getResID());
        row.add(i.getServerRequestUUID());
        row.add(i.getMimeType());
        row.add(i.getSize());
        row.add(i.getSize());  // compressed size
        row.add(0);  // sent
        row.add(i.getStartTime().toString());
        row.add("pending");
        return row;
    }

    public void addResourceItem(final ResourceItem i) {
        // The item is converted only when the queued task runs, so field changes made before then
        // show in the row.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DefaultTableModel model = (DefaultTableModel) resTable.getModel();
                model.addRow(toTableRow(i));
            }
        });
    }

    // Not very efficient if there are a lot of items in the table!
    public void updateResourceItem(final ResourceItem i) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String requestId = i.getRequestID();
                DefaultTableModel model = (DefaultTableModel) resTable.getModel();
                int rowCount = model.getRowCount();
                // Rewrites every cell of each row whose ReqID matches, using toTableRow. As a
                // result, Sent goes back to 0 and Status back to "pending" even if the single-cell
                // update methods had changed them.
                for (int x = 0; x < rowCount; x++) {
                    String rid = (String) model.getValueAt(x, REQ_ID_COLUMN);
                    if (rid.equals(requestId)) {
                        Vector nrow = toTableRow(i);
                        for (int y = 0; y < nrow.size(); y++) {
                            model.setValueAt(nrow.get(y), x, y);
                        }
                    }
                }
            }
        });
    }

    // find row by request ID
    private Integer findRowIndex(ResourceItem i) {
        String requestId = i.getRequestID();
        DefaultTableModel model = (DefaultTableModel) resTable.getModel();
        int rowCount = model.getRowCount();
        // Linear scan that returns the first matching row, or null when no row has this request
        // ID.
        for (int x = 0; x < rowCount; x++) {
            String rid = (String) model.getValueAt(x, REQ_ID_COLUMN);
            if (rid.equals(requestId)) {
                return x;
            }
        }
        return null;
    }

    /**
     * Sets only the Status cell; if no row has the item's request ID, the update is dropped
     * silently.
     */
    public void updateResourceItemStatus(final ResourceItem i, final String status) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Integer row = findRowIndex(i);
                if (row != null) {
                    DefaultTableModel model = (DefaultTableModel) resTable.getModel();
                    model.setValueAt(status, row, STATUS_COLUMN);
                }
            }
        });
    }

    public void updateResourceItemSize(final ResourceItem i, final Long size) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Integer row = findRowIndex(i);
                if (row != null) {
                    DefaultTableModel model = (DefaultTableModel) resTable.getModel();
                    model.setValueAt(size, row, SIZE_COLUMN);
                }
            }
        });
    }

    /**
     * Like the other single-cell updates, it writes one column of the first matching row and does
     * nothing if there is none.
     */
    public void updateResourceItemCompressed(final ResourceItem i, final Long compressedSize) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Integer row = findRowIndex(i);
                if (row != null) {
                    DefaultTableModel model = (DefaultTableModel) resTable.getModel();
                    model.setValueAt(compressedSize, row, COMPRESSED_COLUMN);
                }
            }
        });
    }

    public void updateResourceItemSent(final ResourceItem i, final Long sentBytes) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Integer row = findRowIndex(i);
                if (row != null) {
                    DefaultTableModel model = (DefaultTableModel) resTable.getModel();
                    model.setValueAt(sentBytes, row, SENT_COLUMN);
                }
            }
        });
    }

    private void onOk() {
        dispose();
    }

    /**
     * Has the same effect as OK: the dialog is disposed and nothing is returned to the caller.
     */
    private void onCancel() {
        dispose();
    }

    /**
     * Standalone preview: modal is switched on here so setVisible blocks until the dialog is
     * disposed, after which the JVM exits.
     */
    public static void main(String[] args) {
        ResourceRequestDialog dialog = new ResourceRequestDialog();
        dialog.pack();
        dialog.setModal(true);
        dialog.setVisible(true);
        System.exit(0);
    }

    // builds the form layout: table on top, OK/Cancel buttons below
    private void $$$setupUI$$$() {
        // contentPanel uses a GridBagLayout with two rows: the scroll pane's panel in row 0 and
        // the button panel in row 1.
        contentPanel = new JPanel();
        contentPanel.setLayout(new GridBagLayout());
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        contentPanel.add(panel1, gbc);
        // The spacer fills column 0 of the button row, so the buttons sit in column 1.
        panel1.add(new Spacer(),
                new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        panel1.add(panel2, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        okButton = new JButton();
        okButton.setText("OK");
        panel2.add(okButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        panel2.add(cancelButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        // Only the table panel has vertical weight, so extra height goes to the table and the
        // button row keeps its preferred height.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        contentPanel.add(panel3, gbc);
        scrollPane = new JScrollPane();
        panel3.add(scrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel the constructor installs as the content pane.
        return contentPanel;
    }

}
