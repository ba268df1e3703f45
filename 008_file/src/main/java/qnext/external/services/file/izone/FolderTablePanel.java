/*
 * Shows the children of one FolderVirtual as rows of a skinned table with no header, no grid lines
 * and no cell spacing, inside a scroll pane on an inset border. Every selection-based method takes
 * the table's selected row indices and uses them directly as positions in folder.getChildList(),
 * so row order must match child-list order. Files dropped on the panel or passed to addFiles go to
 * one FolderDropHandler. Mouse, motion and key listeners on the table and scroll pane each receive
 * this panel. Row height is kept in static fields, so it is shared by every panel.
 */
package qnext.external.services.file.izone;

import com.zalrelix.skin.ComponentTemplate;
import com.zalrelix.skin.FrameBorder;
import com.zalrelix.skin.FramePanel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.SkinBorder;
import com.zalrelix.skin.SkinFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IND;
import qnext.external.services.file.com.SystemUtil;
import qnext.services.api.ConfigurationAPI;

final class FolderTablePanel extends InstancePanel {
    /**
     * Static, so a size picked with useSmallRows or useLargeRows on one panel is also used by
     * panels built later, because the constructor reads rowHeight.
     */
    private static boolean smallRows = true;
    private static int rowHeight = 23;
    private InstanceScrollPane scrollPane;
    public InstanceTable table;
    private IZonePanel zonePanel;
    public FolderVirtual folder;
    ConfigurationAPI configuration;
    IND ind;
    private FolderDropHandler dropHandler;

    /**
     * Only hands the skin values to the superclass; the public constructor chains here with the
     * "Default.Static" template and zero insets.
     */
    private FolderTablePanel(SkinFrame frame, ComponentTemplate template,
            FramePanel panel, Insets insets)
    {
        super(frame, template, panel, insets);
    }

    public FolderTablePanel(ConfigurationAPI configuration,
            SkinFrame frame,
            FolderVirtual folderVirtual,
            IZonePanel zonePanel)
    {
        this(frame,
                configuration.skin.getSkin().findTemplate("Default.Static"),
                new FramePanel(), new Insets(0, 0, 0, 0));
        this.configuration = configuration;
        this.ind = new IND(configuration.skin.getSkin());

        this.zonePanel = zonePanel;
        this.folder = folderVirtual;

        setLayout(new BorderLayout());

        FrameBorder b = configuration.skin.getSkin().findBorder(
                "Border.Inset");

        setBorder(new SkinBorder(b));

        // createTemplateTable(true) yields a scroll pane whose viewport view is the table, and the
        // cast on the next line depends on that.
        scrollPane = (InstanceScrollPane) configuration.skin.getSkin().utility
                .createTemplateTable(true);

        table = (InstanceTable) scrollPane.getViewport().getView();
        table.setModel(new FolderTableModel(table, configuration,
                folderVirtual, this));
        table.setRowHeight(rowHeight);
        FolderCellRenderer tcr = new FolderCellRenderer();
        // The renderer is registered only for columns whose class is JLabel.
        table.setDefaultRenderer(JLabel.class, tcr);

        // The drop target sits on the panel and not on the table; addFiles feeds the same handler.
        dropHandler = new FolderDropHandler(zonePanel);
        setDropTarget(dropHandler);
        setFocusable(true);

        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));

        // The header is removed from both the scroll pane and the table so that no header row is
        // shown.
        scrollPane.setColumnHeader(null);
        table.setTableHeader(null);

        // Negative left and right insets push the scroll pane one pixel left and two pixels right,
        // past the panel's own inset border.
        scrollPane.setBorder(new EmptyBorder(0, -1, 0, -2));
        scrollPane.setViewportBorder(null);
        add(scrollPane);

        table.setFocusable(true);
        scrollPane.setFocusable(true);
        table.addMouseMotionListener(new RowHoverHandler(this, ind));
        table.addMouseListener(new ZoneMouseHandler(this));
        scrollPane.addMouseListener(new ZoneMousePressHandler(this));
        table.addKeyListener(new ZoneKeyHandler(this));
    }

    /**
     * Each name is taken as a path and wrapped in a File without checking that it exists; a null
     * array throws NullPointerException.
     */
    public final void addFiles(String[] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            File file = new File(names[i]);
            dropHandler.addFile(file);

        }
    }

    public final int getRowCount()
    {
        return table.getRowCount();
    }

    /**
     * An index of -1 becomes 0, so selectRowsFrom(-1) selects every row. An index at or past the
     * row count leaves the selection empty. With 5 rows, index 2 selects rows 2 to 4.
     */
    public final void selectRowsFrom(int index)
    {
        table.clearSelection();

        if (index == -1)
        {
            index = 0;
        }

        if (index >= table.getRowCount())
        {
            return;
        }
        table.addRowSelectionInterval(index, table.getRowCount() - 1);
    }

    /**
     * Only folder children change; selected files are skipped. The table is then refreshed so the
     * new flag is drawn.
     */
    public final void setUploadEnabledForSelected(boolean enableUpload)
    {
        int[] flags = table.getSelectedRows();
        if (flags.length < 1)
        {
            return;
        }
        Vector children = folder.getChildList();
        for (int i = 0; i < flags.length; i++)
        {
            FolderVirtual f = (FolderVirtual) children.get(flags[i]);

            if (f.isFolder() == true)
            {
                f.setCanUpload(enableUpload);
            }
        }
        table.updateUI();

    }

    /**
     * Removal works in two passes. Selected rows are first flagged as checked, and checked
     * children are then removed, because removing while walking the selected indices would shift
     * the later ones. Selected rows past the end of the child list are skipped.
     */
    public final void removeCheckedItems()
    {
        int[] flags = table.getSelectedRows();
        if (flags.length < 1)
        {
            return;
        }
        // The row above the first selected row becomes the new selection: if rows 3 and 4 are
        // selected, row 2 is selected afterwards.
        int nextSelection = flags[0];
        nextSelection = nextSelection - 1;
        Vector children = folder.getChildList();

        for (int i = 0; i < flags.length; i++)
        {
            int selectedRow = flags[i];
            if (selectedRow < children.size())
            {
                FolderVirtual f = (FolderVirtual) children.get(selectedRow);
                f.setCheckedStatus(true);
            }
        }

        boolean found = true;

        // Each pass removes the first checked child and starts again from index 0, until a full
        // pass finds none. Children that were already checked before the call are removed as well.
        while (found == true)
        {

            found = false;
            for (int i = 0; i < children.size(); i++)
            {

                FolderVirtual f = (FolderVirtual) children.get(i);
                if (f.getCheckedStatus() == true)
                {
                    children.remove(i);
                    found = true;
                    break;
                }
            }
        }

        table.clearSelection();
        // When row 0 was the first selected row, nextSelection is -1, so the last remaining row is
        // selected instead; an empty table ends with no selection.
        if (nextSelection >= 0)
        {
            table.addRowSelectionInterval(nextSelection, nextSelection);
        }
        else
        {
            nextSelection = table.getRowCount() - 1;
            if (nextSelection >= 0)
            {
                table.addRowSelectionInterval(nextSelection, nextSelection);
            }
        }

        // Lets the zone panel bring its folder table up to date after the child list has changed.
        zonePanel.updateFolderTable();
    }

    public final void refresh()
    {
        updateUI();
        table.updateUI();
    }

    /**
     * 23 pixels for small rows and 52 for large rows; the static fields are updated so that later
     * panels match.
     */
    public final void useSmallRows()
    {
        table.setRowHeight(23);
        smallRows = true;
        rowHeight = 23;
        table.updateUI();
    }

    public final void useLargeRows()
    {
        table.setRowHeight(52);
        rowHeight = 52;
        smallRows = false;
        table.updateUI();
    }

    /**
     * Reports the last size chosen on any panel, because the field is static.
     */
    public static boolean isSmallRows()
    {
        return smallRows;
    }

    /**
     * Works as a vote. Each selected folder adds one if it allows upload and subtracts one if it
     * does not, and files are not counted. The result is true only if the total is positive: two
     * allowing and one denying gives 1, which is true, while one of each gives 0, which is false.
     * A selection of only files gives false.
     */
    public final boolean allowsUploadForSelection()
    {
        int[] flags = table.getSelectedRows();
        if (flags.length < 1)
        {
            return false;
        }
        int status = 0;
        Vector children = folder.getChildList();

        for (int i = 0; i < flags.length; i++)
        {
            FolderVirtual f = (FolderVirtual) children.get(flags[i]);

            if (f.isFolder() == true)
            {
                if (f.isCanUpload() == true)
                {
                    status++;
                }
                else
                {
                    status--;
                }
            }
        }
        if (status > 0)
        {
            return true;
        }
        return false;
    }

    final boolean isRowSelected(int row)
    {
        int[] flags = table.getSelectedRows();
        for (int i = 0; i < flags.length; i++)
        {
            if (flags[i] == row)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first selected child that is a folder.
     */
    public final boolean hasFolderSelected()
    {
        int[] flags = table.getSelectedRows();
        if (flags.length < 1)
        {
            return false;
        }
        Vector children = folder.getChildList();

        for (int i = 0; i < flags.length; i++)
        {
            FolderVirtual f = (FolderVirtual) children.get(flags[i]);
            if (f.isFolder() == true)
            {
                return true;
            }
        }
        return false;
    }

    public final boolean hasSelection()
    {
        int[] flags = table.getSelectedRows();
        if (flags.length > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Adjusts the selection when a mouse button is pressed on a row. A right
     * click selects the row if it is not selected yet; on the Mac, control and
     * command clicks add the row to the selection.
     */
    final void handleMousePressed(MouseEvent event)
    {
        // rowAtPoint gives -1 below the last row, so presses there change nothing.
        int row = table.rowAtPoint(event.getPoint());
        if (row >= 0)
        {
            // A right press on a row that is already selected keeps the whole selection, so a
            // popup acts on all selected rows.
            if (event.getButton() == MouseEvent.BUTTON3 && !isRowSelected(row))
            {
                table.clearSelection();
                table.addRowSelectionInterval(row, row);
                return;
            }
            // With control held on the Mac, an unselected row replaces the selection, while a
            // selected row is kept together with the others.
            if (SystemUtil.isMac()
                    && (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0)
            {
                if (!isRowSelected(row))
                {
                    table.clearSelection();
                }
                table.addRowSelectionInterval(row, row);
                return;
            }
            // With command held on the Mac, the row is added without clearing the selection.
            if (SystemUtil.isMac()
                    && (event.getModifiersEx() & InputEvent.META_DOWN_MASK) != 0)
            {
                table.addRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * A plain left click on the label of a folder toggles its upload flag.
     */
    final void handleMouseClicked(MouseEvent event)
    {
        // Clicks with control held are left out, so they only change the selection and never
        // toggle upload.
        int row = table.rowAtPoint(event.getPoint());
        if (row >= 0 && event.getButton() == MouseEvent.BUTTON1
                && (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0)
        {
            Vector children = folder.getChildList();
            FolderVirtual f = (FolderVirtual) children.get(row);
            // The flag is toggled only when the child's label-focus flag is already true; this
            // method never sets that flag.
            if (f.getLabelFocused() == true)
            {
                if (f.isFolder() == true)
                {
                    f.setCanUpload(f.isCanUpload() == false);
                }
                table.updateUI();
            }
        }
    }

    final void showPopup(MouseEvent event)
    {
        // The handler is created with the event, and the instance is not kept.
        new PopupMenuHandler(configuration, this, event);
    }

    /**
     * Extends the selection from the first row to the first selected row.
     */
    final void selectToFirstRow()
    {
        // With rows 4 to 6 selected, the result is rows 0 to 4.
        int last = -1;
        int[] flags = table.getSelectedRows();
        if (flags.length > 0)
        {
            last = flags[0];
        }
        table.clearSelection();
        table.addRowSelectionInterval(0, last);
    }

    /**
     * Extends the selection from the last selected row to the last row.
     */
    final void selectToLastRow()
    {
        // With rows 2 and 3 selected in a 10-row table, the result is rows 3 to 9.
        int first = -1;
        int[] flags = table.getSelectedRows();
        if (flags.length > 0)
        {
            first = flags[flags.length - 1];
        }
        table.clearSelection();
        table.addRowSelectionInterval(first, table.getRowCount() - 1);
    }

    /**
     * Selects the next item whose name starts with the typed character,
     * wrapping around to the top of the list.
     */
    final void selectByTypedKey(KeyEvent event)
    {
        // Only the single typed character is used, lowercased, and names are lowercased too, so
        // the match ignores case.
        String prefix = String.valueOf(event.getKeyChar()).toLowerCase();
        int start = -1;
        int[] flags = table.getSelectedRows();
        if (flags.length > 0)
        {
            start = flags[0];
        }
        FolderVirtual match = null;
        int matchRow = -1;
        Vector children = folder.getChildList();
        // The search starts after the first selected row; with no selection start is -1, so it
        // begins at row 0.
        for (int i = start + 1; i < children.size(); i++)
        {
            FolderVirtual f = (FolderVirtual) children.get(i);
            if (f.getVirtualName().toLowerCase().startsWith(prefix))
            {
                match = f;
                matchRow = i;
                break;
            }
        }
        // Wraps around to the top. With names "a1", "b", "a2" and row 2 selected, typing 'a' finds
        // nothing below row 2, so the second pass picks row 0.
        if (match == null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                FolderVirtual f = (FolderVirtual) children.get(i);
                if (f.getVirtualName().toLowerCase().startsWith(prefix))
                {
                    match = f;
                    matchRow = i;
                    break;
                }
            }
        }
        if (match != null)
        {
            // The child's own selected flag is set as well as the table selection, and the row is
            // then scrolled into view.
            match.setSelected(true);
            table.clearSelection();
            table.addRowSelectionInterval(matchRow, matchRow);
            table.scrollRectToVisible(table.getCellRect(matchRow, 0, true));
            table.updateUI();
        }
    }

}
