package qnext.client.http;

/**
 * One part of a multipart/form-data request body: its field name, the file name and content type
 * it came with, and where its data lies in the body (start offset and length in bytes).
 */
public class Part
{
    private final String name;
    private final String filename;
    private final String contentType;
    private final int start;
    private final int length;

    public Part( String name, String filename, String contentType, int start, int length )
    {
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
        this.start = start;
        this.length = length;
    }

    public String getName()
    {
        return name;
    }

    public String getFilename()
    {
        return filename;
    }

    public String getContentType()
    {
        return contentType;
    }

    public int getStart()
    {
        return start;
    }

    public int getLength()
    {
        return length;
    }
}
