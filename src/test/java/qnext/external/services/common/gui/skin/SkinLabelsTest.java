/*
 * Checks two things the services' GUI code relies on. First, the file transfer dialog's label ids
 * must resolve, through a SkinAPI built over the shipped string table, to text that differs from
 * their keys. Second, a SkinResourceComponent must write its values through the BaseAPI it is
 * given. The second test backs that API with an InstanceStore on a temporary file, then reopens
 * the file to confirm the value was saved and not only held in memory.
 */
package qnext.external.services.common.gui.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import qnext.client.server.ClientContext;
import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.ConstantsRegistry;
import qnext.external.services.common.gui.config.base.SkinResourceComponent;
import qnext.external.services.common.gui.config.base.SkinResourceKeys;
import qnext.services.api.BaseAPI;
import qnext.services.api.SkinAPI;
import qnext.services.support.InstanceStore;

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
		// Labels resolve only through the string table set here, so it has to be in place before
		// the SkinAPI is asked for any of them.
		context.skin.setStringTable(new SkinLanguage().loadLanguage("qnext", null));
		SkinAPI api = new SkinAPI(context);
		assertEquals("File Transfers", SkinLabels.getLabel(api, SkinLabels.FILE_TRANSFERS));
		// The loop walks every id from COLUMN_FILE to UNRECOGNIZED_STATE_LABEL inclusive, so it
		// assumes those label ids are contiguous; a label equal to its key means the table had no
		// entry for that id.
		for (int id = SkinLabels.COLUMN_FILE.intValue(); id <= SkinLabels.UNRECOGNIZED_STATE_LABEL.intValue(); id++)
			assertFalse(SkinLabels.getKey(Integer.valueOf(id)).equals(SkinLabels.getLabel(api, Integer.valueOf(id))));
	}

	/**
	 * A skin resource component keeps its settings (the slide show's ForbidDownloads) in the
	 * instance data of the plug-in API it is given.
	 */
	@Test
	public void resourceComponentSettingsAreSavedThroughItsApi() throws Exception
	{
		// The store is backed by a real file so the last assertion can read the value back through
		// a separate InstanceStore.
		final File file = new File(Files.createTempDirectory("settings").toFile(), "instance.dat");
		final InstanceStore store = new InstanceStore(file);
		// Only the two hooks are overridden: the keys come from the file transfer constants, and
		// bindComponents stays empty because no Swing components are built here.
		SkinResourceComponent component = new SkinResourceComponent()
		{
			protected ComponentSkin getComponentSkin()
			{
				return new SkinResourceKeys()
				{
					protected ConstantsProvider getSkinSettings()
					{
						return ConstantsRegistry.getFileTransferConstants();
					}
				};
			}

			protected void bindComponents()
			{
			}
		};
		// All three instance-data calls are forwarded to the store, so whatever saveSettings
		// writes lands in the file.
		component.setSettingsApi(new BaseAPI()
		{
			public Object getInstanceData(String key)
			{
				return store.getData(key);
			}

			public boolean setInstanceData(String key, Object value, boolean overwrite)
			{
				return store.setData(key, value, overwrite);
			}

			public void saveInstanceData()
			{
				store.save();
			}
		});
		component.setValue("ForbidDownloads", "true");
		component.saveSettings();
		assertEquals("true", component.getValue("ForbidDownloads"));
		// Reading through a new store on the same file shows the value reached disk, not just the
		// component's memory.
		assertEquals("true", new InstanceStore(file).getData("ForbidDownloads"));
	}
}
