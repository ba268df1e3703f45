package qnext.external.services.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.Test;

import qnext.client.ServiceClassLoader;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.sphoto.data.ImageDataProperty;
import qnext.external.services.sphoto.data.IntegerProperty;

/**
 * What a plug-in's client gets from its link: an object of the plug-in's own classes, as the
 * plug-in's class loader has them (the photo share's viewers exchange their commands so).
 */
public class NodeHandlerTest
{
	@Test
	public void anObjectOfAPluginClassArrivesAsThePluginLoadsIt() throws Exception
	{
		File classes = new File(IntegerProperty.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ServiceClassLoader plugin = new ServiceClassLoader(classes, getClass().getClassLoader());
		plugin.addPackage("qnext.external.services.sphoto");
		IntegerProperty album = new IntegerProperty();
		album.setValue(3);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(album);
		out.close();

		Object got = new NodeHandler(null, 1, NodeHandler.TYPE_DEFAULT).process(bytes.toByteArray(), plugin);

		assertSame(plugin.loadClass(IntegerProperty.class.getName()), got.getClass());
		assertEquals("3", got.getClass().getMethod("getValue").invoke(got).toString());
	}

	/** A command with the values it holds reads; an object of a class no service sends does not. */
	@Test
	public void anObjectNoServiceSendsIsRefused() throws Exception
	{
		ImageDataProperty item = new ImageDataProperty();
		item.setImageData(new DataRecord(Tuid.INSTANCE));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(item);
		out.close();
		NodeHandler handler = new NodeHandler(null, 1, NodeHandler.TYPE_DEFAULT);

		Object got = handler.process(bytes.toByteArray(), getClass().getClassLoader());
		assertEquals(item.getImageData().getDuid(), ((ImageDataProperty) got).getImageData().getDuid());
		bytes.reset();
		out = new ObjectOutputStream(bytes);
		out.writeObject(new Date());
		out.close();
		assertNull(handler.process(bytes.toByteArray(), getClass().getClassLoader()));
	}
}
