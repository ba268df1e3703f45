/*
 * Holds one row of the transfer table: six cells in a fixed order (file, name, size, timer, speed,
 * progress), reached through the index constants, plus the row value kept by the base item. A
 * static array built on first use describes the matching columns by label and cell class.
 * updateRate recomputes the remaining-time estimate and the speed in place. updateProgress does
 * the same and then updates the progress cell, throwing if that cell is missing.
 */
package qnext.external.services.common.gui.filetransferdialog.model;

import qnext.external.services.common.gui.filetransferdialog.state.TransferRate;
import qnext.external.services.common.gui.filetransferdialog.state.TransferState;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.common.gui.table.model.ItemBase;
import qnext.external.services.common.gui.table.model.TransferItemBase;
import qnext.external.services.common.gui.table.model.IconTextCell;
import qnext.external.services.common.gui.table.model.SizeCell;
import qnext.external.services.common.gui.table.model.StringCell;
import qnext.external.services.common.gui.table.model.TimeCell;
import qnext.services.api.SkinAPI;

public class FileTransferItem extends ItemBase
{
    // ///////////////////////////////////////////////////////////////////////////
    // instance data
    // ///////////////////////////////////////////////////////////////////////////

    public final static int FILE = 0;

    public final static int NAME = 1;

    public final static int SIZE = 2;

    public final static int TIMER = 3;

    public final static int SPEED = 4;

    public final static int PROGRESS = 5;

    /**
     * Built by the first createDefaultItems call and shared by every later call, so all models get
     * the same array.
     */
    private static TransferItemBase[] cachedItems = null;

    /**
     * Each column class is read from a throwaway instance of its cell type when the class loads.
     */
    private static final Class fileClass = new IconTextCell().getClass();

    private static final Class nameClass = new StringCell(null).getClass();

    private static final Class sizeClass = new SizeCell(0L).getClass();

    private static final Class timerClass = new TimeCell(0L, 0).getClass();

    private static final Class speedClass = new TransferRate(0).getClass();

    private static final Class progressClass = new TransferState(null, 0).getClass();

    // progress passed to the previous rate update
    private double lastProgress = 0;

    // ///////////////////////////////////////////////////////////////////////////
    // construction
    // ///////////////////////////////////////////////////////////////////////////

    public static TransferItemBase[] createDefaultItems(SkinAPI skinApi)
    {
        // Labels come from the skinApi of the first call only; later calls return the same array
        // and ignore their argument.
        if (cachedItems == null)
        {
            cachedItems = new TransferItemBase[] { new TransferItemBase(SkinLabels.getLabel(skinApi,
                    SkinLabels.COLUMN_FILE), fileClass),
                    new TransferItemBase(SkinLabels.getLabel(skinApi, SkinLabels.COLUMN_NAME), nameClass),
                    new TransferItemBase(SkinLabels.getLabel(skinApi, SkinLabels.COLUMN_SIZE), sizeClass),
                    new TransferItemBase(SkinLabels.getLabel(skinApi, SkinLabels.COLUMN_TIME), timerClass),
                    new TransferItemBase(SkinLabels.getLabel(skinApi, SkinLabels.COLUMN_SPEED), speedClass),
                    new TransferItemBase(SkinLabels.getLabel(skinApi, SkinLabels.COLUMN_PROGRESS), progressClass) };
        }
        return cachedItems;
    }

    public FileTransferItem(IconTextCell file, StringCell name, SizeCell size, TransferRate speed,
            TransferState progress, Object value)
    {
        super(value);
        // The timer cell is created here, stamped with the current time and kind 0; updateRate
        // later replaces its millis and sets kind 3.
        TimeCell timer = new TimeCell(System.currentTimeMillis(), 0);
        // Cells are added in the order of the index constants, and the getters and setters below
        // depend on that order.
        this.addCell(file);
        this.addCell(name);
        this.addCell(size);
        this.addCell(timer);
        this.addCell(speed);
        this.addCell(progress);
    }

    public void updateRate(double progress, int rate)
    {
        // Uses the progress stored by the previous call, unless the rounded percentage has reached
        // 100, in which case the current value is used. For example 0.996 rounds to 100 and is
        // used directly, while 0.5 falls back to the stored value.
        double lastProgress = (int) Math.round(progress * 100) == 100 ? progress : this.lastProgress;
        // keep actual progress value to calculate the rate of previous progress;
        this.lastProgress = progress;
        long millis = 0;
        // The unsent share of the size is divided by the rate and rounded up before the
        // multiplication by 1000. For 1,000,000 bytes, earlier progress 0.25 and rate 50,000 this
        // gives ceil(15) * 1000 = 15000. A rate of zero or less leaves 0.
        if (rate > 0)
        {
            millis = Math
                    .round(Math.ceil((getSize().getBytes() * (1 - lastProgress)) / rate) * 1000);
        }

        TimeCell timer = getTimer();
        // Missing timer and speed cells are created, and existing ones are changed in place, so
        // the table keeps the same cell objects.
        if (timer == null)
        {
            this.setTimer(new TimeCell(millis, 3));
        }
        else
        {
            timer.setMillis(millis);
            timer.setKind(3);
        }

        TransferRate speed = getSpeed();
        if (speed == null)
        {
            this.setSpeed(new TransferRate(rate));
        }
        else
        {
            speed.setRate(rate);
        }
    }

    public void updateProgress(double progress, int state, int rate)
    {
        // Rate and timer are updated before the progress cell is checked, so they change even when
        // the exception below is thrown. Progress is cut to a whole percent, so 0.999 becomes 99.
        updateRate(progress, rate);
        TransferState fileProgress = getProgress();
        if (fileProgress != null)
        {
            fileProgress.update((int) (progress * 100), state);
        }
        else
        {
            throw new NullPointerException("fileProgress is null");
        }
    }

    public void setProgressValue(int value)
    {
        TransferState fileProgress = getProgress();
        if (fileProgress != null)
        {
            fileProgress.setState(value);
        }
        else
        {
            throw new NullPointerException("fileProgress is null");
        }
    }

    public void clearState()
    {

    }

    // -----------------------------------
    public void setFileName(String fileName)
    {
        StringCell nameCell = getName();
        if (nameCell == null)
        {
            this.setName(new StringCell(fileName));
        }
        else
        {
            nameCell.setText(fileName);
        }
    }

    // -----------------------------------

    public IconTextCell getFile()
    {
        // Each getter casts the cell at its index, so a cell of another type there throws
        // ClassCastException.
        return (IconTextCell) this.getCell(FILE);
    }

    public void setFile(IconTextCell cell)
    {
        this.setCell(FILE, cell);
    }

    public SizeCell getSize()
    {
        return (SizeCell) this.getCell(SIZE);
    }

    public void setSize(SizeCell cell)
    {
        this.setCell(SIZE, cell);
    }

    public TimeCell getTimer()
    {
        return (TimeCell) this.getCell(TIMER);
    }

    public void setTimer(TimeCell timer)
    {
        this.setCell(TIMER, timer);
    }

    public TransferRate getSpeed()
    {
        return (TransferRate) this.getCell(SPEED);
    }

    public void setSpeed(TransferRate speed)
    {
        this.setCell(SPEED, speed);
    }

    public TransferState getProgress()
    {
        return (TransferState) this.getCell(PROGRESS);
    }

    public void setProgress(TransferState progress)
    {
        this.setCell(PROGRESS, progress);
    }

    public StringCell getName()
    {
        return (StringCell) this.getCell(NAME);
    }

    public void setName(StringCell name)
    {
        this.setCell(NAME, name);
    }

    // -----------------------------------

    public String toString()
    {
        return "File '" + this.getFile() + "' size=" + this.getSize() + " progress="
                + this.getProgress() + " ID=" + this.getId();
    }
}
