package qnext.external.services.file.iservice;

import com.zalrelix.service.resource.DataRequest;
import com.zalrelix.service.resource.IResource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import qnext.client.http.MimeTypes;

/**
 * Properties are a snapshot taken at construction. Later changes to the file are not reflected.
 * All values are stored as strings.
 */
public class FTResource
	implements IResource
	{
	
	File file;
	private String[] mimeTypes;
	private Map properties;

	/////////////////////////////////////////////////////////////////

	public FTResource(final File inFile)
		{
		this.file = inFile;
		
		String absolutePath = inFile.getAbsolutePath();
		
		// application/octet-stream is always first. A specific type is added second only when
		// MimeTypes knows the path.
		if(MimeTypes.getMimeType(absolutePath) == null)
			{
			this.mimeTypes = new String[1];
			this.mimeTypes[0] =  "application/octet-stream";
			}
		else
			{
			this.mimeTypes = new String[2];
			this.mimeTypes[0] = "application/octet-stream";
			this.mimeTypes[1] = MimeTypes.getMimeType(absolutePath);
			}
		
		this.properties = new HashMap();
		this.properties.put("length", Long.toString(inFile.length()));
		this.properties.put("isFile", Boolean.toString(inFile.isFile()));
		this.properties.put("lastModified", Long.toString(inFile.lastModified()));
		this.properties.put("canRead", Boolean.toString(inFile.canRead()));
		this.properties.put("canWrite", Boolean.toString(inFile.canWrite()));
		}
	
	/////////////////////////////////////////////////////////////////

	/**
	 * Get the mime types for this resource
	 * @return The mime types
	 */
	public String[] getMimeTypes()
		{
		return this.mimeTypes;
		}
	 
	/////////////////////////////////////////////////////////////////

	/**
	 * Get the properties for this resource
	 * @param category The category of properties to get
	 * @return A Map of properties
	 */
	public Map getProperties(String category)
		{
		// category is ignored. The same map is returned on every call, so a caller's changes are
		// seen by later callers.
		return this.properties;
		}
	
	/////////////////////////////////////////////////////////////////

	/**
	 * Get the net size (in bytes) of the resource data for the 'ideal' client
	 * @return The net size
	 */
	public long getSize()
		{
		// Read live from the file, unlike the "length" property. Directories and missing paths
		// give -1.
		if (this.file.isFile())
			this.file.length();
		else
			return -1;
		return this.file.length();
		}
	
	/////////////////////////////////////////////////////////////////

	/**
	 * Calculate the size in bytes of the resource data that the representation of this resource would generate
	 * @param request The request
	 * @return The length
	 */
	public long calculateSize(final DataRequest request)
		{
		// The request does not affect the result, which is the same as getSize.
		if (this.file.isFile())
			return this.file.length();
		else
			return -1;
		}//calculateSize()
	}//class
