package qnext.external.services.common.gui.filetransferdialog;

import static org.junit.Assert.assertEquals;

import javax.swing.AbstractButton;

import org.junit.Test;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinParser;
import com.zalrelix.skin.SkinWindow;

/**
 * The downloads dialog's Close button runs the dialog's onClose, as SkinDialog2 runs a component's
 * action (the window is built as the dialog builds it; a test has no screen for the dialog itself).
 */
public class FileTransferDialogCloseTest {

	@Test
	public void closeButtonRunsTheDialogsOnClose() throws Exception {
		Skin skin = new Skin(null, "qnext/resources/skin/");
		new SkinParser(skin, "qnext/external/services/common/gui/skin/dialogs.xml", "qnext/external/services/common/gui/skin").parse();
		final String[] action = new String[1];
		SkinWindow window = new SkinWindow(null, skin, "PLFT.Item.FileTransferDialog", new ApplicationCallback() {
			public void parseAction(InstanceQuery query, String[] values, int count) {
				action[0] = values[count - 1];
			}
		});
		((AbstractButton) window.findComponent("PLFT.Item.FileTransferDialog.Button.Close")).doClick();
		assertEquals("onClose", FileTransferDialog.class.getMethod(action[0]).getName());
	}
}
