/*
 * Renders a TimeCell as text in one of three fixed patterns chosen by its kind. All patterns
 * format in GMT. EMPTY and KIND_NONE cells show no text.
 */
package qnext.external.services.common.gui.table.renderer;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.JTable;

import qnext.external.services.common.gui.table.model.TimeCell;

public class TimeCellRenderer extends BaseCellRenderer {

	protected final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy, EEE");
	protected final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * The formats and calendar are static and shared by every instance. SimpleDateFormat and
	 * Calendar are not thread-safe, so rendering must stay on one thread, such as the Swing event
	 * thread.
	 */
	protected final static Calendar calendar = Calendar.getInstance();

	static {
		// With GMT, the millis are shown without any local offset; for example, 3,600,000 prints
		// as 01:00:00 in the time format.
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if (null == value) {
			setText(null);
		}

		if (value instanceof TimeCell) {
			TimeCell prcv = (TimeCell) value;
			String str = null;
			// This is an identity check, so only the shared EMPTY instance returns early here.
			if (TimeCell.EMPTY == prcv) {
				setText(null);
				return this;
			}

			if (null != prcv) {
				switch (prcv.getKind()) {
				case TimeCell.KIND_DATE_TIME:
					calendar.setTimeInMillis(prcv.getMillis());
					str = dateTimeFormat.format(calendar.getTime());
					break;
				case TimeCell.KIND_DATE:
					calendar.setTimeInMillis(prcv.getMillis());
					str = dateFormat.format(calendar.getTime());
					break;
				case TimeCell.KIND_TIME:
					calendar.setTimeInMillis(prcv.getMillis());
					str = timeFormat.format(calendar.getTime());
					break;
				}
				// A kind outside 1 to 3, such as KIND_NONE, leaves str null and blanks the text.
				setText(str);
			}
		}

		return this;
	}
}
