/*
 * Turns one input image into numbered outputs in three steps. First, open, setInputBytes or
 * setImage set input and formatName. Next, allocate, addRegion and addScaledRegion queue Output
 * records and size results. Finally, execute draws each queued output with Java 2D, keeps it
 * decoded or encodes it, and stores it at its index for getResult. Every step after the first
 * needs an input, which checkInput enforces.
 */
package qnext.external.services.lib.image.nipl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.format.ColorSpaceLookup;
import qnext.external.services.lib.image.format.ImageFormat;

/**
 * Image graph: one input image (a file, encoded bytes or a decoded image) and numbered outputs,
 * each a region of the input or the whole input at a given size. execute produces the outputs:
 * PRIMARY and the encoded formats give encoded bytes (JPEG at the given quality), SECONDARY and
 * RAW give the decoded image. Decoding and encoding hand on to ImageIO.
 */
public class ImageGraph {
	private BufferedImage input;
	private String formatName;
	private final List<Output> outputs = new ArrayList<Output>();
	/**
	 * Indexed by Output.index; add grows it, and entries survive execute until allocate or destroy
	 * replaces the array.
	 */
	private DecodedImage[] results = new DecodedImage[0];

	/**
	 * A queued output: exactly one of id (a region) or size (the whole input) is set, and produce
	 * checks id first.
	 */
	private static class Output {
		int index;
		ImageId id;
		Dimension size;
		ImageFormat format;
		double quality;
	}

	/**
	 * Reads the file, with the ImageIO reader of the given format where there is one.
	 */
	public void open(String path, ImageFormat format) throws NativeImageException {
		ImageReader reader = null;
		ImageInputStream iis = null;
		try {
			iis = ImageIO.createImageInputStream(new File(path));
			if (null == iis) {
				throw new NativeImageException(StatusCode.ERROR_READ);
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			while (readers.hasNext()) {
				ImageReader candidate = readers.next();
				// The first reader is taken, then replaced by any later one whose format matches,
				// so the last match wins.
				if (null == reader || candidate.getFormatName().equalsIgnoreCase(format.getName())) {
					reader = candidate;
				}
			}
			if (null == reader) {
				// This exception is not an IOException, so the stream is closed here before
				// throwing.
				iis.close();
				throw new NativeImageException(StatusCode.ERROR_FORMAT);
			}
			// Seek-forward-only input; read(0) takes the first image, and formatName comes from
			// the chosen reader, not the argument.
			reader.setInput(iis, true);
			input = reader.read(0);
			formatName = reader.getFormatName();
			iis.close();
		} catch (IOException e) {
			if (null != iis) {
				try {
					iis.close();
				} catch (IOException ignored) {
				}
			}
			throw new NativeImageException(StatusCode.ERROR_READ);
		} finally {
			if (null != reader) {
				reader.dispose();
			}
		}
	}

	public void setInputBytes(byte[] bytes, ImageFormat format) throws NativeImageException {
		try {
			input = ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			input = null;
		}
		// ImageIO.read gives null when no reader knows the bytes, so both null and IOException end
		// as ERROR_READ.
		if (null == input) {
			throw new NativeImageException(StatusCode.ERROR_READ);
		}
		formatName = format.getName();
	}

	public void setImage(BufferedImage image) {
		input = image;
		formatName = ImageFormat.RAW.getName();
	}

	public String getFormatName() {
		return formatName;
	}

	private void checkInput() throws NativeImageException {
		if (null == input) {
			throw new NativeImageException(StatusCode.ERROR_NO_INPUT);
		}
	}

	/**
	 * Size and color space of the input; its resolution is not known here and stays 0x0.
	 */
	public ImageInfo getInputInfo() throws NativeImageException {
		checkInput();
		ImageInfo info = new ImageInfo();
		info.setInfo(ColorSpaceLookup.forImage(input).getId(), new Dimension(input.getWidth(), input.getHeight()), new Dimension(0, 0));
		return info;
	}

	/**
	 * BufferedImage type of the input.
	 */
	public int getColorType() throws NativeImageException {
		checkInput();
		return input.getType();
	}

	/**
	 * Drops the outputs set so far and makes room for count results.
	 */
	public void allocate(int count) {
		// count only sets the starting size; add enlarges results for any larger index, e.g.
		// allocate(2) then index 4 gives length 5.
		outputs.clear();
		results = new DecodedImage[count];
	}

	/**
	 * Output index is the region of id at its scale (the length of the input's longer side in the
	 * output); a scale of 0 keeps the input's pixels.
	 */
	public void addRegion(ImageId id, ImageFormat format, double quality, int index) throws NativeImageException {
		checkInput();
		Output output = new Output();
		output.id = id;
		add(output, format, quality, index);
	}

	/**
	 * Output index is the whole input drawn at size.
	 */
	public void addScaledRegion(Dimension size, ImageFormat format, double quality, int index) throws NativeImageException {
		checkInput();
		if (size.width <= 0 || size.height <= 0) {
			throw new NativeImageException(StatusCode.ERROR_PARAMS);
		}
		Output output = new Output();
		output.size = size;
		add(output, format, quality, index);
	}

	private void add(Output output, ImageFormat format, double quality, int index) throws NativeImageException {
		if (index < 0) {
			throw new NativeImageException(StatusCode.ERROR_PARAMS);
		}
		output.format = format;
		output.quality = quality;
		output.index = index;
		outputs.add(output);
		// Growth copies earlier results into the larger array, so indices already produced keep
		// their images.
		if (index >= results.length) {
			DecodedImage[] grown = new DecodedImage[index + 1];
			System.arraycopy(results, 0, grown, 0, results.length);
			results = grown;
		}
	}

	/**
	 * Produces every output set since allocate.
	 */
	public void execute() throws NativeImageException {
		checkInput();
		for (Output output : outputs) {
			// Outputs are produced in the order added, and of two with one index the later result
			// stays. If produce throws, the queue is not cleared.
			results[output.index] = produce(output);
		}
		outputs.clear();
	}

	public DecodedImage getResult(int index) {
		// Null for an index queued but never executed; an index past the array throws
		// ArrayIndexOutOfBoundsException.
		return results[index];
	}

	private DecodedImage produce(Output output) throws NativeImageException {
		int width = input.getWidth();
		int height = input.getHeight();
		int sx = 0, sy = 0, sw = width, sh = height;
		int ow, oh;
		if (null != output.id) {
			Rectangle2D.Double region = output.id.getRegion();
			// Region coordinates are fractions of the input's longer side: for 800x600 and region
			// (0.5, 0.25, 0.5, 0.5), sx is 400, sy 200, sw and sh 400.
			int maxSize = Math.max(width, height);
			sx = (int) Math.floor(region.x * maxSize);
			sy = (int) Math.floor(region.y * maxSize);
			// Width and height are cut to what remains of the input from sx and sy; a start at or
			// past the edge leaves them 0 or less and fails below.
			sw = Math.min(width - sx, (int) Math.ceil(region.width * maxSize));
			sh = Math.min(height - sy, (int) Math.ceil(region.height * maxSize));
			if (sx < 0 || sy < 0 || sw <= 0 || sh <= 0) {
				throw new NativeImageException(StatusCode.ERROR_PARAMS);
			}
			int scale = output.id.getScale();
			if (scale > 0) {
				// scale is the longer side's length in the output, so the example at scale 200
				// gives 100x100, never less than 1x1.
				ow = Math.max(1, (int) Math.ceil(region.width * scale));
				oh = Math.max(1, (int) Math.ceil(region.height * scale));
			} else {
				ow = sw;
				oh = sh;
			}
		} else {
			ow = output.size.width;
			oh = output.size.height;
		}
		boolean raw = output.format == ImageFormat.RAW || output.format == ImageFormat.SECONDARY;
		boolean jpeg = output.format == ImageFormat.PRIMARY || output.format == ImageFormat.JPEG;
		// JPEG outputs get an opaque BGR image; all others keep ARGB so alpha survives.
		BufferedImage image = new BufferedImage(ow, oh, (raw || !jpeg) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			// For JPEG, transparent input pixels are drawn over white since the image has no
			// alpha.
			g.drawImage(input, 0, 0, ow, oh, sx, sy, sx + sw, sy + sh, jpeg ? Color.WHITE : null, null);
		} finally {
			g.dispose();
		}
		DecodedImage result = new DecodedImage();
		if (raw) {
			result.setImage(image);
		} else {
			// PRIMARY is encoded as JPEG; other encoded formats use their own name as the ImageIO
			// format.
			result.setData(encode(image, jpeg ? ImageFormat.JPEG.getName() : output.format.getName(), output.quality));
		}
		return result;
	}

	private static byte[] encode(BufferedImage image, String format, double quality) throws NativeImageException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext()) {
			throw new NativeImageException(StatusCode.ERROR_FORMAT);
		}
		ImageWriter writer = writers.next();
		ImageOutputStream ios = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ios = ImageIO.createImageOutputStream(bytes);
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// Quality applies only to JPEG, clamped to [0, 1], so 1.5 writes at 1.0; other formats
			// use the writer's defaults.
			if (param.canWriteCompressed() && format.equals(ImageFormat.JPEG.getName())) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality((float) Math.max(0, Math.min(1, quality)));
			}
			writer.write(null, new IIOImage(image, null, null), param);
			// Closing the ImageOutputStream flushes its data into bytes before they are copied
			// out.
			ios.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			if (null != ios) {
				try {
					ios.close();
				} catch (IOException ignored) {
				}
			}
			throw new NativeImageException(StatusCode.ERROR_WRITE);
		} finally {
			writer.dispose();
		}
	}

	public void destroy() {
		input = null;
		outputs.clear();
		results = new DecodedImage[0];
	}
}
