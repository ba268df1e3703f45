/*
 * Text source that can be read and reset; NEWLINE is the separator ImageSendTask puts after each
 * comment.
 */
package qnext.external.services.sphoto.imagecache;

public interface ConfigStore {
	public final static String NEWLINE = "\n";

	public String readString();

	public void reset();
}
