package qnext.external.services.common.gui.filetransferdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;
import com.zalrelix.skin.SkinParser;
import com.zalrelix.skin.SkinWindow;

import qnext.Allocate;
import qnext.client.server.ClientContext;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.gui.FileTransferController;
import qnext.external.services.common.gui.filetransferdialog.model.FileTransferTableModel;
import qnext.external.services.common.network.filetransfer.TransferInfo;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.peernode.transfer.FileEvent;
import qnext.services.api.SkinAPI;

/**
 * The downloads dialog (photo share's Show Downloads): its Close button hides it, and a row's Size
 * column shows the size the transfer's events tell. The tests run headless, where no dialog window
 * can be made, so the dialog and the controller are made without their constructors (no window)
 * and given the parts these jobs use.
 */
public class FileTransferDialogTest {

	/** Made without its constructors (no window): it notes being hidden. */
	static class RecordingDialog extends FileTransferDialog {
		private static final long serialVersionUID = 1L;
		boolean hidden;

		RecordingDialog() throws Exception {
			super(null);
		}

		public void setVisible(boolean visible) {
			hidden = !visible;
		}
	}

	private static void set(Class type, Object target, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Test
	public void closeButtonHidesTheDialog() throws Exception {
		Skin skin = new Skin(null, "qnext/resources/skin/");
		new SkinParser(skin, "qnext/external/services/common/gui/skin/dialogs.xml", "qnext/external/services/common/gui/skin").parse();
		final String[] action = new String[1];
		SkinWindow window = new SkinWindow(null, skin, "PLFT.Item.FileTransferDialog", new ApplicationCallback() {
			public void parseAction(InstanceQuery query, String[] values, int count) {
				action[0] = values[count - 1];
			}
		});
		((AbstractButton) window.findComponent("PLFT.Item.FileTransferDialog.Button.Close")).doClick();
		// the action runs as SkinnedDialog runs it: the dialog's method of that name
		RecordingDialog dialog = Allocate.instance(RecordingDialog.class);
		dialog.getClass().getMethod(action[0]).invoke(dialog);
		assertTrue(dialog.hidden);
	}

	@Test
	public void sizeColumnShowsTheSizeTheTransferEventsTell() throws Exception {
		ClientContext context = new ClientContext(null, null, null, System.getProperty("java.io.tmpdir") + File.separator, null);
		context.skin = new Skin(null, "qnext/resources/skin/");
		context.skin.setStringTable(new SkinLanguage().loadLanguage("qnext", null));
		FileTransferTableModel model = new FileTransferTableModel(new SkinAPI(context));
		RecordingDialog dialog = Allocate.instance(RecordingDialog.class);
		set(BaseFileTransferDialog.class, dialog, "model", model);
		FileTransferController controller = Allocate.instance(FileTransferController.class);
		set(FileTransferController.class, controller, "fileTransferDialog", dialog);
		set(FileTransferController.class, controller, "incomingEvents", new LinkedList());
		Hashtable transfers = new Hashtable();
		set(FileTransferController.class, controller, "fileInfoTable", transfers);

		// a download registered as the controller registers it: its row is added with size 0
		String path = new File(System.getProperty("java.io.tmpdir"), "beach.jpg").getPath();
		Resolution target = new Resolution(path);
		Constructor registered = Class.forName(FileTransferController.class.getName() + "$TransferInfo")
			.getDeclaredConstructors()[0];
		registered.setAccessible(true);
		transfers.put(target, registered.newInstance(new Duid(7001), null, target));
		model.addRow(7001L, path, 0, "***", "beach.jpg", 0, 0, -1, target);

		// the file transfer's event of that file, receiving 52000 bytes
		Constructor made = FileEvent.class.getDeclaredConstructors()[0];
		made.setAccessible(true);
		FileEvent event = (FileEvent) made.newInstance(1002, false, null, null, true);
		Method receivePath = FileEvent.class.getDeclaredMethod("setReceivePath", String.class);
		receivePath.setAccessible(true);
		receivePath.invoke(event, path);
		Method size = FileEvent.class.getDeclaredMethod("setSize", long.class);
		size.setAccessible(true);
		size.invoke(event, 52000L);
		event.setStatus(5);
		controller.onEventUpdate(new TransferInfo(event), false);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals(52000L, model.getItemById(7001L).getSize().getBytes());
	}
}
