/*
 * Checks what PhotoTransferCache.prepareSend returns for an original requested with no size
 * option: a Resolution at the photo's own path while DrmSettings has DRM off, and null once an
 * element enabling DRM has been read. setUp gives the cache a fresh temp directory as the client's
 * base path and writes a 2000x1000 JPEG there.
 */
package qnext.external.services.sphoto.transfer.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import qnext.client.server.ClientContext;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.meta.TransferMetadata;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.services.api.ServiceAPI;

/**
 * The file sent for a viewer's download request of an original: the photo itself while DRM is off,
 * none while it is on (the small copy: SphotoTransferClientTest).
 */
public class SphotoSmallCopyTest
{
	private final PhotoTransferCache cache = new PhotoTransferCache();
	private final DrmSettings drm = new DrmSettings();
	private File photo;

	@Before
	public void setUp() throws Exception
	{
		// createTempFile reserves a unique name; deleting that file and making a directory in its
		// place gives a fresh temp directory.
		File base = File.createTempFile("sphoto", "");
		base.delete();
		base.mkdirs();
		cache.setApi(new ServiceAPI(new ClientContext(null, null, null, base.getPath() + File.separator, null)));
		// The cache keeps this same DrmSettings, so enableDrm changes what a later prepareSend
		// sees.
		cache.setViewport(drm);
		photo = new File(base, "beach.jpg");
		// A real JPEG is written; TYPE_3BYTE_BGR has no alpha channel, which the JPEG writer would
		// not take.
		ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_3BYTE_BGR), "jpeg", photo);
	}

	private void enableDrm() throws Exception
	{
		// A detached element named DrmSettings.ELEMENT_NAME with DRMEnabled set to "1" is all
		// readFrom is given.
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
				.createElement(DrmSettings.ELEMENT_NAME);
		element.setAttribute("DRMEnabled", "1");
		drm.readFrom(element);
	}

	private static TransferMetadata options(String size)
	{
		Map properties = new HashMap();
		// With a null size, SIZE_KEY stays absent from the map, which is the request for the
		// original.
		if (null != size)
			properties.put(PhotoTransferCache.SIZE_KEY, size);
		return new TransferMetadata(properties);
	}

	@Test
	public void originalIsSentOnlyWithoutDrm() throws Exception
	{
		Resolution free = cache.prepareSend(new Duid(7), photo.getPath(), options(null));
		assertEquals(photo.getPath(), free.getPath());

		enableDrm();
		// Same Duid, path and options as before; only the DRM setting differs, and the result is
		// null.
		assertNull(cache.prepareSend(new Duid(7), photo.getPath(), options(null)));
	}
}
