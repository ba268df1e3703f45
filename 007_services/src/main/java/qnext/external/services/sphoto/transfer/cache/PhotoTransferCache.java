/*
 * Redirects transfers of images tagged with Size=Small to a scaled JPEG-named copy kept in a temp
 * folder under the account's photo folder. prepareDownload records each redirected file against
 * the original path in pendingFiles. The transfer callbacks remove the entry and then either write
 * the scaled image or delete the partial file. Scaling decodes the source at the viewport's
 * preview width or height, chosen by orientation. The cache directory is static, shared by all
 * instances, and cleared of old files when it is first set up.
 */
package qnext.external.services.sphoto.transfer.cache;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.meta.TransferMetadata;
import qnext.external.services.common.data.send.transfer.TransferProcessorListener;
import qnext.external.services.common.network.filetransfer.TransferInfo;
import qnext.external.services.lib.core.util.FileUtils;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.lib.image.decoder.AbstractImageLoader;
import qnext.external.services.lib.image.decoder.ImageDecoderFactory;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.services.api.BaseAPI;

public class PhotoTransferCache implements TransferProcessorListener {
	public static final String SIZE_KEY = "Size";

	public static final String SIZE_SMALL = "Small";

	private BaseAPI api;

	/**
	 * Maps each Resolution returned by prepareDownload to the original path string; entries are
	 * removed when a transfer completes or aborts.
	 */
	private Map pendingFiles = new HashMap();

	private DrmSettings viewport;

	/**
	 * Static, so every instance writes to the same folder.
	 */
	private static File cacheDir;

	public void setApi(BaseAPI api)
	{
		this.api = api;
	}

	public void setViewport(DrmSettings viewport)
	{
		this.viewport = viewport;
	}

	public Resolution prepareDownload(Duid duid, String toResolve, TransferMetadata meta)
	{
		// Without properties, or when Size is anything other than exactly "Small", the method
		// returns null and nothing is redirected.
		Map properties = meta.getProperties();
		if (null == properties)
			return null;

		String size = (String)properties.get(SIZE_KEY);
		if (null == size || !size.equals(SIZE_SMALL))
			return null;

		// For example, base name "beach" gives "beach (<duid>).jpg" inside the cache folder.
		String fileName = buildFileName(FileUtils.getBaseName(toResolve), duid);
		File parent = getCacheDir();
		File cacheFile = new File(parent, fileName);

		Resolution result = new Resolution(cacheFile);

		pendingFiles.put(result, toResolve);

		return result;
	}

	/**
	 * A request tagged as small gets the scaled copy, written now; an original is sent only while
	 * the viewport's DRM is off.
	 */
	public Resolution prepareSend(Duid duid, String source, TransferMetadata meta)
	{
		Resolution redirect = prepareDownload(duid, source, meta);
		if (null == redirect)
			return viewport.isDrmActive() ? null : new Resolution(source);

		writeToFile(redirect, source);
		return redirect;
	}

	public void onTransferComplete(TransferInfo transferInfo)
	{
		Resolution localPath = transferInfo.getLocalPath();

		// Removing the entry means each transfer is handled once; transfers that were never
		// redirected here return at the null check.
		String file = (String)pendingFiles.remove(localPath);
		if (null == file)
			return;

		// Decodes the recorded original path and writes the scaled bytes into the Resolution's
		// file.
		writeToFile(localPath, file);
	}

	public void onTransferAborted(TransferInfo transferInfo)
	{
		Resolution localPath = transferInfo.getLocalPath();

		String file = (String)pendingFiles.remove(localPath);
		if (null == file)
			return;

		File outFile = localPath.getFile();
		// If the partial file cannot be deleted now, it is scheduled for deletion when the JVM
		// exits.
		if (!outFile.delete())
			outFile.deleteOnExit();
	}

	public void onProgress(TransferInfo transferInfo, boolean isResuming)
	{
	}

	public boolean isResumable(TransferInfo transferInfo)
	{
		return false;
	}

	private void writeToFile(Resolution localPath, String file)
	{
		byte[] image = decodeScaledImage(file);
		// If decoding fails, nothing is written and the target file is left as it was.
		if (null == image)
			return;

		try {
			ByteArrayInputStream iis = new ByteArrayInputStream(image);
			File dstFile = localPath.getFile();
			FileOutputStream dstStream = new FileOutputStream(dstFile);
			try {
				FileUtils.copy(iis, dstStream);
			} finally {
				dstStream.close();
			}
			iis.close();
		} catch (FileNotFoundException e) {
			qnext.external.services.develop.debug.DebugLog.logException(e);
		} catch (IOException e) {
			qnext.external.services.develop.debug.DebugLog.logException(e);
		}
	}

	private byte[] decodeScaledImage(String localFile)
	{
		ImageDecoderFactory loader = new ImageDecoderFactory();
		AbstractImageLoader decoder = null;
		try {
			decoder = loader.createLoader(localFile);
		} catch (ImageLoadException e) {
			qnext.external.services.develop.debug.DebugLog.logMessage("KPSFileTransferProcessorListener: " + e.getMessage(),
				qnext.external.services.develop.debug.DebugLog.LogLevel.WARNING, false);
		}

		if (null == decoder)
			return null;

		int[] outSize = new int[1];
		// The cast to double keeps the fraction: 800x600 gives 1.333, whereas integer division
		// would give 1 and fail the landscape test.
		double ar = (double)decoder.getWidth() / decoder.getHeight();
		Rectangle2D.Double roi = ImageUtils.createRoi(ar);
		Dimension previewSize = viewport.getPreviewSize();
		ImageId imageId;

		// Landscape images are sized by the preview width; square and portrait images are sized by
		// the preview height.
		if (1 < ar) {
			imageId = new ImageId(roi, previewSize.width);
		}
		else {
			imageId = new ImageId(roi, previewSize.height);
		}

		DecodedImage[] resList = decoder.decode(new ImageId[] {imageId}, outSize, null);
		if (0 == resList.length)
			return null;

		return resList[0].getData();
	}

	private File getCacheDir() {
		// If the folder has been removed from disk, the field is cleared first because
		// initCacheDir returns early while the field is set.
		if (null == cacheDir || !cacheDir.exists()) {
			cacheDir = null;
			initCacheDir(api);
		}

		return cacheDir;
	}

	// Creates the temp folder below the account's photo folder; if it was not newly created, its files are deleted.
	public static void initCacheDir(BaseAPI api) {
		if (null != cacheDir)
			return;

		String accountPath = api.getAccountPath();
		File baseDir = new File(accountPath, "photo");
		if (!baseDir.exists()) {
			baseDir.mkdir();
		}
		cacheDir = new File(baseDir, "temp");
		boolean dirExists = false;
		if (!cacheDir.exists()) {
			dirExists = cacheDir.mkdir();
		}
		if (!dirExists) {
			File[] fileList = cacheDir.listFiles();
			// Only direct entries are deleted; subfolders that still hold files stay, since delete
			// fails on a non-empty directory.
			for (int i = 0; i<fileList.length; i++) {
				fileList[i].delete();
			}
		}
	}

	public static String buildFileName(String source, Duid duid)
	{
		// The DUID keeps names from different items with the same base name apart.
		return source + " (" + duid + ").jpg";
	}
}
