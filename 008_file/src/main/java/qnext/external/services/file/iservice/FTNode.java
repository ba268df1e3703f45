/*
 * Presents virtual folders and the files beneath them as a lazily built INode tree. The root node,
 * with identifier "<$$$root>" and no parent, lists one child per entry of its FolderVirtual, each
 * under "$/" plus the entry's virtual name. Every other node resolves its identifier to a system
 * path through findPathSystem and lists that directory. Child arrays are built on first request
 * and passed through setChildList, which keeps only entries whose file exists and puts directories
 * before files. Resources and data sessions are created on first use and cached per node.
 */
package qnext.external.services.file.iservice;

import com.zalrelix.service.resource.DataRequest;
import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.INode;
import com.zalrelix.service.resource.IResource;
import com.zalrelix.service.resource.ResourceException;

import java.io.File;
import java.util.Vector;

import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IND;

public class FTNode
	implements INode
	{
	/**
	 * This stays null until the list is first built, and also after a build that finds nothing, so
	 * the accessors below rebuild it on every call in that state.
	 */
	private FTNode[] childNodes = null;
	private FTResource resource = null;
	private FTDataSession dataSession = null;
	/**
	 * Every node shares the root's FolderVirtual, and identifiers are resolved through it.
	 */
	FolderVirtual virtualFolder;
	private FTNode parent = null;
	String path = null;

	/////////////////////////////////////////////////////////////////

	/*** TODO: refactor INode to have a method to lazy load/load */
	public FTNode(final FolderVirtual inVirtualFolder, final String uniqueIdentifier, final FTNode inParent)
		{
		this.virtualFolder = inVirtualFolder;
		this.path = uniqueIdentifier;
		this.parent = inParent;
		}//Ctor

	/////////////////////////////////////////////////////////////////

	/**
	 * Returns the name of this component
	 * @return The name
	 */
	public String getName()
		{
		String name;
		
		name = "";
		// Only the root identifier is special-cased; every other name comes from the identifier,
		// not from the file on disk.
		if(this.path.equals("<$$$root>"))
				{
				name = "root";
				}
		else
				{
				name = FileSupport.getNameFromPath(this.path);
				}

		return name;
		}//getName()

	/////////////////////////////////////////////////////////////////

	/**
	 * Returns the parent of this INode
	 * @return The parent node
	 */
	public INode getParent()
		{
		return this.parent;
		}//getParent()

	/////////////////////////////////////////////////////////////////

	/**
	 * Returns an array with all children under this INode
	 * @return An array of nodes
	 */
	public INode[] getChildren() throws ResourceException
		{
		if(getChildList()==null)
				this.createChildList(this);
		return getChildList();
		}//getChildren()

	/////////////////////////////////////////////////////////////////

	/**
	 * Returns a range of children under this INode
	 * @param low The low index
	 * @param high The high index
	 * @return An array of requested nodes
	 */
	public INode[] getChildren(final int low, final int high) throws ResourceException
		{
		FTNode[] allChildren;

		if(getChildList()==null)
				this.createChildList(this);
		
		allChildren = getChildList();

		if(null == allChildren)
			{
			return null;
			}
		else if(allChildren.length == 0)
			{
			return allChildren;
			}

		int newLow = low;
		int newHigh = high;

		// The range is clamped: with 5 children, low 1 and high 9 give children 1 to 4, while low
		// 7 and high 9 give newHigh 4, then newLow 4, so a single child is returned. low must not
		// be negative, since the copy starts reading at index newLow.
		if(high >= allChildren.length)
			{
			newHigh = allChildren.length - 1;
			}

		if(low > newHigh)
			{
			newLow = newHigh;
			}

		FTNode[] someChildren;

		int arrayCount = 0;

		someChildren = new FTNode[newHigh - newLow + 1];

		for(int i = newLow; i <= newHigh; i++)
			{
			someChildren[arrayCount] = allChildren[i];
			arrayCount++;
			}

		return someChildren;
		}//getChildren()

	/////////////////////////////////////////////////////////////////

	/**
	 * Returns the requested child of this INode
	 * @param index The index
	 * @return The requested child
	 */
	public INode getChild(final int index) throws ResourceException
		{
		FTNode[] children;

		if(getChildList()==null)
				this.createChildList(this);
		
		children = getChildList();

		if(null == children)
			{
			return null;
			}
		else if(children.length <= index)
			{
			return null;
			}

		return children[index];
		}//getChild()

	/////////////////////////////////////////////////////////////////

	/**
	 * Returns the number of children under this INode
	 * @return The number of children
	 */
	public int getChildCount() throws ResourceException
		{
		FTNode[] children;

		if(getChildList()==null)
				createChildList(this);
		
		children = getChildList();

		if(null == children)
			{
			return 0;
			}

		return children.length;
		}//getChildCount()

	/////////////////////////////////////////////////////////////////

	/**
	 * Get the IResource for this Node
	 * @return The IResource
	 */
	public IResource getResource() throws ResourceException
		{
		String parentSystemPath;
		File file;

		try
			{
			// A null path from findPathSystem and any exception both give null without caching, so
			// the lookup is retried on the next call; once created, the FTResource is kept.
			if (this.resource == null)
					{
					parentSystemPath = this.virtualFolder.findPathSystem(this.path);
					if (parentSystemPath == null)
							return null;
					file = new File(parentSystemPath);
					this.resource = new FTResource(file);
					}
			}//try
		catch (Exception ioe)
			{
			return null;
			}

		return this.resource;
		}//getResource()

	/////////////////////////////////////////////////////////////////

	/**
	 * Get the IDataSession
	 * @param requests the requested series of DataRequests for the IMessageSession
	 * @return the IDataSession
	 */
	public IDataSession getDataSession(final DataRequest[] requests)
		{
		// Every caller of this node gets the same session, and so the same read cursor.
		if (this.dataSession == null)
			{
			String parentSystemPath = this.virtualFolder.findPathSystem(this.path);
			if (parentSystemPath == null)
					return null;
			File file = new File(parentSystemPath);
			this.dataSession = new FTDataSession(file);
			}
		return this.dataSession;
		}//getDataSession()

	/////////////////////////////////////////////////////////////////

	/**
	 * Get the unique identifier for this node
	 * @return The unique identifier
	 */
	public String getUniqueIdentifier()
		{
		return this.path;
		}//getUniqueIdentifier()

	/////////////////////////////////////////////////////////////////
	
		public void createChildList(final FTNode inNode)
			{
			FTNode[] children;
			String pathSystem;
			File[] childrenFiles;

			/*** TODO: encapsulate the Virtual folder objects into an XML root folder obj */
			children = null;
			

			// The root is recognised by its null parent; callers pass this node, and the result is
			// stored on this node in both branches.
			if(inNode.getParent()==null)
				{
				int i;
				i = this.virtualFolder.getChildCount();
				if(i==0)
						{
						this.setChildList(children);
						return;
						}

				// The array is sized from getChildCount and filled by index from getChildList, so
				// both must report the same number of entries.
				children = new FTNode[i];
				
				Vector childList = this.virtualFolder.getChildList();
				
				for(i=0;i<childList.size();i++)
					{
					FolderVirtual child = (FolderVirtual)childList.get(i);
					
					children[i] = new FTNode(this.virtualFolder, "$/" + child.getVirtualName(), this);
					}
				
				this.setChildList(children);
				return;
				}
			
			int i = 0;
			
			String uniqueId = inNode.getUniqueIdentifier();
			pathSystem = this.virtualFolder.findPathSystem(uniqueId);
			
			// A bare drive such as "C:" becomes "C:/", so the listing is of the drive's root
			// directory.
			if((pathSystem.length() == 2) && pathSystem.substring(1).equals(":")) // a disk for windows
				pathSystem = pathSystem + "/";//"root" folder of the disk
			
			File parent_file = new File(pathSystem);
			// listFiles returns null when the path is not a directory or cannot be read; the node
			// then keeps a null child list.
			childrenFiles = parent_file.listFiles();

			if (null != childrenFiles)
				{
				// The array is capped at IND.MAX_LEVEL_FILES; entries that createNode rejects
				// leave trailing null slots, which setChildList drops.
				int array_count = childrenFiles.length;
				
				// at most 64000 entries are listed
				if(array_count >= IND.MAX_LEVEL_FILES)
					{
					array_count = IND.MAX_LEVEL_FILES;
					}
				
				children = new FTNode[array_count];
				
				for (int x = 0; x < childrenFiles.length; x++)
					{
					FTNode node;
					
					node = this.createNode(childrenFiles[x], this);
					
					if(node != null)
						{
						children[i] = node;
						i++;
						}
					if (i >= IND.MAX_LEVEL_FILES)
						break;
					}
				}

			this.setChildList(children);
			}//createChildList

	///////////////////////////////////////////////////////////////////////////////

	private FTNode createNode(final File inFile, final FTNode inParent)
			{
			final FTNode node;
			String remoteDirectory = null;
			boolean file;

			//** TODO: build Virtual-Remote XML tree - treated like System-Path currently */
					if(!FileSupport.isRemoteFile(inFile))
						{
						return null;
						}

			file = inFile.isFile();

			boolean uploadflag = this.virtualFolder.getParentUploadFlag(inFile.getAbsolutePath());

			// The child's identifier is the normalized absolute path mapped into the virtual
			// namespace by getRemotePath; entries rejected by FileSupport.isRemoteFile get no
			// node.
			remoteDirectory = FileSupport.normalize(inFile.getAbsolutePath());
			remoteDirectory = this.virtualFolder.getRemotePath(remoteDirectory);

			node = new FTNode(this.virtualFolder, remoteDirectory, inParent);
			return node;
			}//createNode()

	////////////////////////////////////////////////////////////////////////////////
	
	//** keeps only existing entries, folders first, then files */
	public void setChildList(final FTNode[] inChildren)
		{
		// A null array is stored as it is, leaving the list unbuilt for the lazy accessors.
		if(inChildren ==null)
			{
			this.childNodes=inChildren;
			return;
			}

		// Makes three passes over the input: count entries whose file is a directory or a regular
		// file, copy the directories, then copy the files. For [fileA, null, dirB, an entry whose
		// file no longer exists] the result is [dirB, fileA]. Each getResource call builds and
		// caches the child's FTResource, and a child whose lookup returns null is left out.
		int folderCount = 0;

		for(int x=0;x<inChildren.length;x++)
			{
			if(inChildren[x] != null)
				{
				try
					{
					if(inChildren[x].getResource()!=null)
						{
						FTResource resource = (FTResource)inChildren[x].getResource();
						
						if(resource.file.isDirectory() || resource.file.isFile())
							folderCount++;
						}
					}
				catch(ResourceException e)
					{
					}
				}
			}

		FTNode[] newChildren = new FTNode[folderCount];
		int y = 0;
		
		for(int x=0;x<inChildren.length;x++)
			{
			if(inChildren[x] != null)
				{
				try
					{
					if(inChildren[x].getResource() != null)
						{
						FTResource resource = (FTResource)inChildren[x].getResource();
						
						if(resource.file.isDirectory())
							{
							newChildren[y] = inChildren[x];
							y++;
							}
						}
					}
				catch(ResourceException e)
					{
					}
				}
			}
		
		for(int x=0;x<inChildren.length;x++)
			{
			if(inChildren[x] != null)
				{
				try
					{
					if(inChildren[x].getResource() != null)
						{
						FTResource resource = (FTResource)inChildren[x].getResource();
						
						if(resource.file.isFile())
							{
							newChildren[y] = inChildren[x];
							y++;
							}
						}
					}
				catch(ResourceException e)
					{
					}
				}
			}
		
		this.childNodes = newChildren;
		}
	////////////////////////////////////////////////////////////////////////////////

	public FTNode[] getChildListPath(final String inPath)
		{
		// Always rebuilds from this node's identifier, replacing any cached list.
		this.createChildList(this);
		return this.childNodes;
		}

	////////////////////////////////////////////////////////////////////////////////

	//** builds the child list on first access */
	public FTNode[] getChildList() throws ResourceException
		{
		// This can still return null after the build, for an empty root or an unreadable
		// directory.
		if(this.childNodes == null)
			this.createChildList(this);
		return this.childNodes;
		}

	////////////////////////////////////////////////////////////////////////////////

	public void createChildListPath(final String inRealPath)
			{
			FTNode[] children;
			File[] childrenFiles;
			final File parent;
			FTNode child;

			int i = 0;
			children = null;
			// Lists the given system path directly instead of resolving this node's identifier,
			// with the same cap and filtering as createChildList; FTService.findNodeTree uses it
			// for the nodes it creates.
			parent = new File(inRealPath);
			
			childrenFiles = parent.listFiles();
			if (null != childrenFiles)
				{
					int array_count = childrenFiles.length;
					
					if(array_count >= IND.MAX_LEVEL_FILES)
						array_count = IND.MAX_LEVEL_FILES;
					
					int count = array_count;
					
					FTNode[] retChildren = new FTNode[count];
					
					for (int x = 0; x < childrenFiles.length; x++)
						{
						child = this.createNode(childrenFiles[x], this);
						if(child != null)
							{
							retChildren[i] = child;
							i++;
							}
						if (i >= IND.MAX_LEVEL_FILES)
							break;
						}
					
					children = retChildren;
				}
			
			this.setChildList(children);
			}//createChildListPath()
	}//class
