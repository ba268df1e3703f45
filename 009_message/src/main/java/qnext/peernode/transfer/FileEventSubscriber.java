package qnext.peernode.transfer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The transfers of one panel of a service, and the view listing them: a row for each with the
 * file name and its progress; the header text shows while the list is empty.
 */
public class FileEventSubscriber {
	private static final int ROW_HEIGHT = 22;

	private final int panelId;
	private final String header;
	private final Vector events = new Vector();
	private final JPanel view = new JPanel();

	FileEventSubscriber(int panelId, String header) {
		this.panelId = panelId;
		this.header = header;
		view.setLayout(new BoxLayout(view, BoxLayout.Y_AXIS));
		rebuild();
	}

	JPanel getView() {
		return view;
	}

	int getPanelId() {
		return panelId;
	}

	public int size() {
		return events.size();
	}

	public FileEvent get(int index) {
		return (FileEvent) events.get(index);
	}

	public boolean contains(FileEvent event) {
		return events.contains(event);
	}

	/**
	 * The view shows it after the next revalidate.
	 */
	public void addEvent(FileEvent event) {
		if (!events.contains(event)) {
			events.add(event);
			event.addSubscriber(this);
		}
	}

	public void removedEvent(FileEvent event) {
		events.remove(event);
		event.removeSubscriber(this);
	}

	/**
	 * Brings the view up to date with the events.
	 */
	public void revalidate() {
		update();
	}

	/** Height of one event row. */
	public int getEventHeight() {
		return ROW_HEIGHT;
	}

	/**
	 * Redraws the rows, on the Swing thread.
	 */
	void update() {
		if (SwingUtilities.isEventDispatchThread()) {
			rebuild();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					rebuild();
				}
			});
		}
	}

	private void rebuild() {
		view.removeAll();
		Object[] rows = events.toArray();
		if (0 == rows.length) {
			view.add(new JLabel(null == header ? "" : header));
		}
		for (int i = 0; i < rows.length; i++) {
			FileEvent event = (FileEvent) rows[i];
			JPanel row = new JPanel(new BorderLayout(4, 0));
			row.setOpaque(false);
			String path = event.isSender() ? event.getSendPath() : event.getReceivePath();
			String name = (null != event.getFilename()) ? event.getFilename() : (null != path ? new File(path).getName() : "");
			row.add(new JLabel(name), BorderLayout.CENTER);
			JProgressBar bar = new JProgressBar(0, 100);
			bar.setValue(event.getPercent());
			bar.setPreferredSize(new Dimension(80, ROW_HEIGHT - 6));
			row.add(bar, BorderLayout.EAST);
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, ROW_HEIGHT));
			view.add(row);
		}
		view.revalidate();
		view.repaint();
	}
}
