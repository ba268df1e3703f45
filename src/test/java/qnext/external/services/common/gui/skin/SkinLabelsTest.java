package qnext.external.services.common.gui.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.junit.Test;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import qnext.client.server.ClientContext;
import qnext.services.api.SkinAPI;

public class SkinLabelsTest
{
	/**
	 * The services' file transfer dialog (a photo download) reads its title, columns and states
	 * from the shipped string table, not the raw keys.
	 */
	@Test
	public void transferDialogLabelsComeFromTheShippedTable() throws Exception
	{
		ClientContext context = new ClientContext(null, null, null, Files.createTempDirectory("labels") + "/", null);
		context.skin = new Skin(null, ClientContext.SKIN_PATH);
		context.skin.setStringTable(new SkinLanguage().loadLanguage("qnext", null));
		SkinAPI api = new SkinAPI(context);
		assertEquals("File Transfers", SkinLabels.getLabel(api, SkinLabels.FILE_TRANSFERS));
		for (int id = SkinLabels.COLUMN_FILE.intValue(); id <= SkinLabels.UNRECOGNIZED_STATE_LABEL.intValue(); id++)
			assertFalse(SkinLabels.getKey(Integer.valueOf(id)).equals(SkinLabels.getLabel(api, Integer.valueOf(id))));
	}
}
