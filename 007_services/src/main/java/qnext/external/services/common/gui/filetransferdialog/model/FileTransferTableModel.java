/*
 * Table model for transfer rows, each a FileTransferItem. Its columns come from FileTransferItem's
 * shared default items. Transfers are added, queued, updated or replaced through the base model;
 * the Default variants pass progress 0. Later changes look up the stored item by id, modify it in
 * place and report its row as updated. The model also answers the dialog's selection questions,
 * lists the finished ids and drops finished rows.
 */
package qnext.external.services.common.gui.filetransferdialog.model;

import qnext.external.services.common.gui.filetransferdialog.state.TransferRate;
import qnext.external.services.common.gui.filetransferdialog.state.TransferState;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.common.gui.table.model.IconTableModel;
import qnext.external.services.common.gui.table.model.TransferException;
import qnext.external.services.common.gui.table.model.IconTextCell;
import qnext.external.services.common.gui.table.model.SizeCell;
import qnext.external.services.common.gui.table.model.StringCell;
import qnext.services.api.SkinAPI;

public class FileTransferTableModel extends IconTableModel
{
    // ///////////////////////////////////////////////////////////////////////////
    // instance data
    // ///////////////////////////////////////////////////////////////////////////

    protected SkinAPI skinApi;

    // ///////////////////////////////////////////////////////////////////////////
    // construction
    // ///////////////////////////////////////////////////////////////////////////

    public FileTransferTableModel(SkinAPI skinApi)
    {
        // createDefaultItems returns the same cached array on every call, so the loop adds its six
        // column items; the headers carry the labels of the first skinApi ever passed.
        for (int i = 0; i < FileTransferItem.createDefaultItems(skinApi).length; i++)
            columns.add(FileTransferItem.createDefaultItems(skinApi)[i]);
        // Kept for building TransferState cells and for resolving column names.
        this.skinApi = skinApi;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // add and change
    // ///////////////////////////////////////////////////////////////////////////

    public long addTransfer(String tooltip, int iconIndex, String name, long size, int rate,
            int state, int kind, int progress, Object value) throws TransferException
    {
        // The item is built with its cells in column order, and the item creates its own timer
        // cell; the id from addItem is returned to the caller.
        return this.addItem(
                new FileTransferItem(new IconTextCell(iconIndex, tooltip), new StringCell(name),
                        new SizeCell(size), new TransferRate(rate), new TransferState(skinApi,
                                state, progress), value), kind);
    }

    public long addTransferDefault(String tooltip, int iconIndex, String name, long size, int rate,
            int state, int kind, Object value) throws TransferException
    {
        return this.addTransfer(tooltip, iconIndex, name, size, rate, state, kind, 0, value);
    }

    public void updateTransfer(long id, String tooltip, int iconIndex, String name, long size,
            int rate, int state, int kind, int progress, Object value) throws TransferException
    {
        this.updateItem(id,
                new FileTransferItem(new IconTextCell(iconIndex, tooltip), new StringCell(name),
                        new SizeCell(size), new TransferRate(rate), new TransferState(skinApi,
                                state, progress), value), kind);
    }

    public void updateTransferDefault(long id, String tooltip, int iconIndex, String name,
            long size, int rate, int state, int kind, Object value) throws TransferException
    {
        this.updateTransfer(id, tooltip, iconIndex, name, size, rate, state, kind, 0, value);
    }

    public long addTransferQueued(String tooltip, int iconIndex, String name, long size, int rate, int state,
            int kind, int progress, Object value) throws TransferException
    {
        return this.queueItem(
                new FileTransferItem(new IconTextCell(iconIndex, tooltip), new StringCell(name),
                        new SizeCell(size), new TransferRate(rate), new TransferState(skinApi,
                                state, progress), value), kind);
    }

    public long addTransferQueuedDefault(String tooltip, int iconIndex, String name, long size, int rate, int state,
            int kind, Object value) throws TransferException
    {
        return addTransferQueued(tooltip, iconIndex, name, size, rate, state, kind, 0, value);
    }

    public void replaceTransfer(long id, String tooltip, int iconIndex, String name, long size,
            int rate, int state, int kind, int progress, Object value) throws TransferException
    {
        this.replaceItem(id,
                new FileTransferItem(new IconTextCell(iconIndex, tooltip), new StringCell(name),
                        new SizeCell(size), new TransferRate(rate), new TransferState(skinApi,
                                state, progress), value), kind);
    }

    public void replaceTransferDefault(long id, String tooltip, int iconIndex, String name,
            long size, int rate, int state, int kind, Object value) throws TransferException
    {
        this.replaceTransfer(id, tooltip, iconIndex, name, size, rate, state, kind, 0, value);
    }

    /**
     * Adds a new row (state 0) under the caller's id, which later updates name, such as a duid. The
     * name column shows the description, or name where there is none.
     */
    public void addRow(long id, String file, int iconIndex, String name, String description, long size,
            int rate, int kind, Object value) throws TransferException
    {
        // The description replaces name whenever it is not null, even when it is empty. After
        // setItemId, the caller's id finds this row in later by-id calls such as setNameById.
        FileTransferItem item = new FileTransferItem(new IconTextCell(iconIndex, file), new StringCell(
                null != description ? description : name), new SizeCell(size), new TransferRate(rate),
                new TransferState(skinApi, 0, 0), value);
        this.addItem(item, kind);
        this.setItemId(item, id);
    }

    // -----------------------------------

    public FileTransferItem getItemAt(int row)
    {
        return (FileTransferItem) this.getItemAtRow(row);
    }

    public FileTransferItem getItemById(long id)
    {
        return (FileTransferItem) this.getItemForId(id);
    }

    public Object getValueById(long id)
    {
        // Reads the object stored on the column 0 IconTextCell; a missing cell or a cell of
        // another type yields null.
        return this.valueOf(this.getCellById(id, 0));
    }

    public Object getValueAt(int row)
    {
        return this.valueOf(this.getCellAt(row, 0));
    }

    protected Object valueOf(Object field)
    {
        Object value = null;
        if (field != null && field instanceof IconTextCell)
        {
            value = ((IconTextCell) field).getObject();
        }
        return value;
    }

    public void setValueById(long id, Object value)
    {
        this.setValue(this.getCellById(id, 0), value);
    }

    public void setValueAt(int row, Object value)
    {
        this.setValue(this.getCellAt(row, 0), value);
    }

    protected void setValue(Object field, Object value)
    {
        // Writes only to an IconTextCell in column 0; any other cell, or none, drops the value
        // silently.
        if (field != null && field instanceof IconTextCell)
        {
            ((IconTextCell) field).setObject(value);
        }
    }

    // -----------------------------------

    public boolean allSelectedCancelable(int[] rowIndices)
    {
        // True only for a non-empty selection in which every row exists and has a failed progress
        // state. An empty array or a row with no item gives false, and the loop stops at the first
        // false. For rows [0, 2] where row 0 failed and row 2 did not, the result is false.
        boolean cancelable = false;
        if (rowIndices.length > 0)
        {
            cancelable = true;
            for (int i = 0; i < rowIndices.length && cancelable == true; i++)
            {
                FileTransferItem transfer = (FileTransferItem) this.getItemAtRow(rowIndices[i]);
                if (transfer != null)
                {
                    cancelable = cancelable && transfer.getProgress().isFailed();
                }
                else
                {
                    cancelable = false;
                }
            }
        }
        return cancelable;
    }

    public boolean allSelectedRemovable(int[] rowIndices)
    {
        // Applies the same rule with isFinalState, except that the loop visits every index even
        // after the result turns false; the outcome is the same.
        boolean removeable = false;
        if (rowIndices.length > 0)
        {
            removeable = true;
            for (int i = 0; i < rowIndices.length; i++)
            {
                FileTransferItem transfer = (FileTransferItem) this.getItemAtRow(rowIndices[i]);
                if (transfer != null)
                {
                    removeable = removeable && transfer.getProgress().isFinalState();
                }
                else
                {
                    removeable = false;
                }
            }
        }
        return removeable;
    }

    public long[] getFinishedIds()
    {
        // Sized for the case where every row is finished. Matching ids are packed at the front and
        // then copied into an array of exact length. With five rows of which rows 1 and 3 are
        // full, the result holds those two ids in row order; with none it is an empty array, never
        // null.
        long allIds[] = new long[this.getRowCount()];
        long finishedIds[] = null;
        int count = 0;

        for (int i = 0; i < allIds.length; i++)
        {
            FileTransferItem item = (FileTransferItem) this.getItemAtRow(i);
            if (item != null && item.getProgress().isFull())
            {
                allIds[count] = item.getId();
                count++;
            }
        }
        finishedIds = new long[count];
        for (int i = 0; i < count; i++)
        {
            finishedIds[i] = allIds[i];
        }
        return finishedIds;
    }

    public long[] getAllIds()
    {
        // One id per row, in row order.
        long allIds[] = new long[this.getRowCount()];
        for (int i = 0, count = 0; i < allIds.length; i++)
        {
            allIds[i] = ((FileTransferItem) this.getItemAtRow(i)).getId();
        }
        return allIds;
    }

    public void removeFinished()
    {
        // The index advances only when a row is kept, because removeRange shifts the later rows
        // up. For rows full, full, running, both removals happen at index 0, then the running row
        // moves i to 1 and the loop ends.
        for (int i = 0; i < this.getRowCount();)
        {
            FileTransferItem item = (FileTransferItem) this.getItemAtRow(i);
            if (item != null)
            {
                if (item.getProgress().isFull())
                {
                    this.removeRange(i, 1);
                }
                else
                {
                    i++;
                }
            }
            else
            {
                i++;
            }
        }
    }

    public void removeById(long id)
    {
        int index = this.getRowForId(id);
        // Acts only when the looked-up index lies within the current rows; otherwise the id is
        // ignored.
        if (index >= 0 && index < this.getRowCount())
        {
            this.removeRow(index);
        }
    }

    public void updateProgressById(long id, double progress, int state, int rate)
    {
        // Unknown ids are ignored. The item is changed in place, so the row update event is what
        // makes the table repaint it.
        FileTransferItem transfer = (FileTransferItem) this.findItemById(id);
        if (transfer != null)
        {
            transfer.updateProgress(progress, state, rate);
            int row = this.getRowForId(id);
            this.fireTableRowsUpdated(row, row);
        }
    }

    public void updateRateById(long id, double progress, int rate)
    {
        FileTransferItem transfer = (FileTransferItem) this.findItemById(id);
        if (transfer != null)
        {
            transfer.updateRate(progress, rate);
            int row = this.getRowForId(id);
            this.fireTableRowsUpdated(row, row);
        }
    }

    public void setProgressById(long id, int value)
    {
        FileTransferItem transfer = (FileTransferItem) this.findItemById(id);
        if (transfer != null)
        {
            transfer.setProgressValue(value);
            int row = this.getRowForId(id);
            this.fireTableRowsUpdated(row, row);
        }
    }

    public void markAllStarted()
    {
        // Walks the row list directly; each started transfer gets clearState and then a row update
        // event.
        for (int i = 0; i < rows.size(); i++)
        {
            FileTransferItem transfer = (FileTransferItem) rows.get(i);
            if (transfer != null)
            {
                if (transfer.getProgress().isStarted())
                {
                    transfer.clearState();
                    this.fireTableRowsUpdated(i, i);
                }
            }
        }
    }

    public void setNameById(long id, String name)
    {
        FileTransferItem transfer = (FileTransferItem) this.findItemById(id);
        if (transfer != null)
        {
            transfer.setFileName(name);
            int row = this.getRowForId(id);
            this.fireTableRowsUpdated(row, row);
        }
    }

    protected String getColumnName(Integer columnId)
    {
        // The header text is the skin label for the column id.
        return SkinLabels.getLabel(skinApi, columnId);
    }
}
