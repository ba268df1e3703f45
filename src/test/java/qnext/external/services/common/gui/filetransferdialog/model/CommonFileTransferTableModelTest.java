package qnext.external.services.common.gui.filetransferdialog.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import qnext.client.server.ClientContext;
import qnext.services.api.SkinAPI;

/**
 * The download table as FileTransferController drives it: a row per duid, updated by the
 * transfer events, then cleared once final.
 */
public class CommonFileTransferTableModelTest {

	@Test
	public void rowFollowsTransferEventsUntilFinishedRowsAreRemoved() throws Exception {
		ClientContext context = new ClientContext(null, null, null, System.getProperty("java.io.tmpdir") + File.separator, null);
		context.skin = new Skin(null, "qnext/resources/skin/");
		context.skin.setStringTable(new SkinLanguage().loadLanguage("qnext", null));
		FileTransferTableModel model = new FileTransferTableModel(new SkinAPI(context));

		model.addRow(7001L, "/photos/a.jpg", 0, "***", "a.jpg", 0, 0, -1, "target-a");
		model.addRow(7002L, "/photos/b.jpg", 0, "***", null, 0, 0, -1, "target-b");
		assertEquals("target-a", model.getItemById(7001L).getUserObject());
		assertEquals("a.jpg", model.getItemById(7001L).getName().getText());
		assertEquals("***", model.getItemById(7002L).getName().getText());

		// progress event: 45 percent while receiving (status 5)
		model.updateProgressById(7001L, 0.45, 5, 1000);
		assertEquals(45, model.getItemById(7001L).getProgress().getValue());
		assertTrue(model.getItemById(7001L).getProgress().isStarted());
		assertEquals(0, model.getFinishedIds().length);

		// a failed receive (status 10) is final; the other transfer runs on
		model.setProgressById(7001L, 10);
		model.setProgressById(7002L, 4);
		assertArrayEquals(new long[] {7001L}, model.getFinishedIds());
		model.removeFinished();
		assertEquals(1, model.getRowCount());
		assertNull(model.getItemById(7001L));
		assertFalse(model.getItemById(7002L).getProgress().isFull());

		// the transfer's done status (11) reads as done
		model.updateProgressById(7002L, 1.0, 11, 1000);
		assertEquals("Done", model.getItemById(7002L).getProgress().toString());
	}
}
