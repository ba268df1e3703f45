/*
 * Holds one marker segment, its marker code and data bytes, with tests that classify the marker by
 * JPEG marker ranges and detect EXIF data.
 */
package qnext.external.services.lib.image.metadata;

public class Segment {
	int marker = 0;
	
	private static final int APP0_MARKER = 0xffe0;
	private byte[] data;
	
	public Segment(int length) {
		data = new byte[length];
	}
	
	public Segment(byte[] data) {
		this.data = data;
	}
	
	public final int getMarker() {
		return marker;
	}
	
	public final byte[] getData() {
		return data;
	}
	
	public boolean isApp0() {
		return marker == APP0_MARKER;
	}
	
	public boolean isExif() {
		// Needs at least four data bytes, else ArrayIndexOutOfBoundsException; hasMetadata checks
		// the length first.
		return data[0] == 0x45 && data[1] == 0x78 && data[2] == 0x69 && data[3] == 0x66;
	}
	
	public int getDataLength() {
		return data != null ? data.length : 0;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public void setMarker(int marker) {
		this.marker = marker;
	}
	
	/**
	 * Markers that carry no length and data: TEM, RST0 to RST7, SOI and EOI.
	 */
	public boolean isStandalone() {
		return marker == 0xff01 || (marker >= 0xffd0 && marker <= 0xffd9);
	}
	
	/**
	 * An application segment holding EXIF data.
	 */
	public boolean hasMetadata() {
		return isAppMarker(marker) && getDataLength() >= 4 && isExif();
	}
	
	static boolean isMarker(final int marker) {
		// Accepts codes whose bits 8 to 15 are all set, so 0xffd8 passes, while 0xff00 and 0xffff
		// are excluded.
		return (marker & 0xff00) == 0xff00 && marker != 0xff00 && marker != 0xffff;
	}
	
	@SuppressWarnings("static-access")
	static boolean isAppMarker(final int marker)	 {
		// Covers 0xffe0 through 0xffef, sixteen codes.
		return (marker >= APP0_MARKER && marker <= APP0_MARKER + 15);
	}
}
