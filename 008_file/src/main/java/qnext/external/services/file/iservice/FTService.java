/*
 * Exposes the virtual folder tree as an IService rooted at an FTNode with identifier "<$$$root>".
 * findNode resolves an identifier through findNodeTree, where the root identifier returns the root
 * itself. Any other identifier is matched by prefix against the root's mount children, resolved to
 * a system path and checked to lie inside that mount's folder. It is then returned as a fresh node
 * whose children are listed from that path. Nodes found this way are not stored in the tree, so
 * each lookup lists the directory again.
 */
package qnext.external.services.file.iservice;

import com.zalrelix.service.resource.INode;
import com.zalrelix.service.resource.IService;
import com.zalrelix.service.resource.ISessionListener;
import com.zalrelix.service.resource.ResourceException;

import java.io.File;
import java.io.IOException;

import qnext.external.services.file.com.FolderVirtual;

public class FTService
	implements IService
	{
	private FTNode rootNode;

	/////////////////////////////////////////////////////////////////

	public FTService(final FolderVirtual inVirtualNode)
		{
		this.rootNode = new FTNode(inVirtualNode, "<$$$root>", null);
		}
	
	/////////////////////////////////////////////////////////////////

	/**
	 * Get the starting point (root) of this IService. This is the initial access point into this IService.
	 * @return An INode
	 */
	public INode getRoot()
		{
		return this.rootNode;
		}//getRoot()

	/////////////////////////////////////////////////////////////////

	/**
	 * Register an IServiceSessionListener with this IService
	 * @param listener The listener to notify
	 */
	public void addSessionListener(final ISessionListener listener)
		{
		//** no op */
		}//addSessionListener

	/////////////////////////////////////////////////////////////////

	/**
	 * Unregister a IServiceSessionListener from this IService
	 * @param listener The listener to unregister
	 */
	public void removeSessionListener(final ISessionListener listener)
		{
		//** no op */
		}//removeSessionListener()

	/////////////////////////////////////////////////////////////////
	
	//** TODO: use a Map of the childlist */
	public INode findNode(final String uniqueIdentifier)
		{
		return this.findNodeTree(this.rootNode, uniqueIdentifier);
		}//findNode()

	/////////////////////////////////////////////////////////////////

	public FTNode findNodeTreeOld(final FTNode inNode, final String inUniqueIdentifier)
		{
		String uniqueIdentifier;
		FTNode[] childList;

		if(inNode == null)
			return null;

		try
			{
			uniqueIdentifier = inNode.getUniqueIdentifier();

			if(uniqueIdentifier.equals(inUniqueIdentifier))
				return inNode;

			// Depth-first search with an exact identifier match; getChildList builds each visited
			// node's list, so reaching a deep node lists every directory searched before it.
			childList = inNode.getChildList();

			if(childList != null)
				{
				for(int x=0;x<childList.length;x++)
					{
					FTNode retn;

					retn = this.findNodeTreeOld(childList[x], inUniqueIdentifier);
					if(retn != null)
						return retn;
					}//for
				return null;
				}
			else
				{
				return null;
				}
			}//try
		catch(ResourceException e)
			{
			System.err.println("findNodeTree() error: unqiueIdentifier==" + inUniqueIdentifier);
			}

		return null;
		}//findNodeTreeOld()

	/////////////////////////////////////////////////////////////////

	public FTNode getParentPathNode(final FTNode inNode, final String uniqueIdentifier)
			{
			int sep_index;
			FTNode parentNode;
			String uniqueIdentifier_parent;
			String uniqId;

			uniqId = uniqueIdentifier;
			sep_index = uniqId.lastIndexOf("/");

			// A trailing slash is skipped, so "$/docs/a/b" and "$/docs/a/b/" both give the parent
			// "$/docs/a".
			if (sep_index == uniqId.length() -1 )
					sep_index = uniqId.lastIndexOf("/", sep_index-1);

			uniqueIdentifier_parent = uniqId.substring(0, sep_index);

			// The synthesized parent has inNode as its own parent and no child list yet; the list
			// is built lazily if asked for.
			parentNode = new FTNode(inNode.virtualFolder, uniqueIdentifier_parent, inNode);

			return parentNode;
			}//getParentPathNode()

////////////////////////////////////////////////////////////////////////////////////////////

	public FTNode findNodeTree(final FTNode inNode, final String inUniqueIdentifier)
		{
		String uniqueIdentifier;
		String mountedPath;
		FTNode[] childList;
		FTNode newNode;
		FTNode parentNode;

		try
			{
			uniqueIdentifier = inUniqueIdentifier;

			// The root identifier matches without regard to case; inNode is expected to be the
			// root, whose children are the mounts scanned below.
			if(uniqueIdentifier.equalsIgnoreCase("<$$$root>"))//ROOT_PATH
				{
				return inNode;

				}

			childList = inNode.getChildList();

			if(childList != null)
				{
				 for(int i = 0; i < childList.length; i++)
					{
					FTNode oneNode;
					oneNode = childList[i];

					// This is a plain prefix test, so a mount "$/Doc" also matches "$/Docs/a"; the
					// containment check below skips that mount when the resolved path is outside
					// its folder, and the loop tries the next one.
					if (uniqueIdentifier.startsWith(oneNode.path))
						{
						mountedPath = oneNode.virtualFolder.findPathSystem(uniqueIdentifier);

						if(mountedPath == null)
				   		return null;

						// Bare drive letters get a trailing slash, as in FTNode.createChildList,
						// so both paths name the drive root before the comparison.
						if((mountedPath.length() == 2) && mountedPath.substring(1).equals(":")) // a disk for windows
							mountedPath = mountedPath + "/";//"root" folder of the disk

						String basePath = oneNode.virtualFolder.findPathSystem(oneNode.path);

						if(basePath == null)
							continue;

						if((basePath.length() == 2) && basePath.substring(1).equals(":")) // a disk for windows
							basePath = basePath + "/";//"root" folder of the disk

						if(!isWithinFolder(basePath, mountedPath))
							continue;

						parentNode = inNode;

						// An identifier equal to the mount hangs directly under the root; a deeper
						// one gets a synthesized parent from getParentPathNode.
						if (!uniqueIdentifier.equalsIgnoreCase(oneNode.path))
							{
							parentNode = this.getParentPathNode(inNode, uniqueIdentifier);
							}

						newNode = new FTNode(inNode.virtualFolder, uniqueIdentifier, parentNode);
						newNode.createChildListPath(mountedPath);
						return newNode;
						}
					}//for
				return null;
				}
			else
				{
				return null;
				}
			}//try
		catch(ResourceException e)
			{
			System.err.println("findNodeTree() error: unqiueIdentifier==" + inUniqueIdentifier);
			}

		return null;
		}//findNodeTree()

	/////////////////////////////////////////////////////////////////

	private static boolean isWithinFolder(final String inBasePath, final String inPath)
		{
		try
			{
			// Canonical forms resolve "." and ".." segments, so a target such as base/../other is
			// compared by where it resolves, not by its text.
			String base = new File(inBasePath).getCanonicalPath();
			String target = new File(inPath).getCanonicalPath();

			if(target.equals(base))
				return true;

			// Appending the separator stops a base of /data/a from containing /data/ab.
			if(!base.endsWith(File.separator))
				base = base + File.separator;

			return target.startsWith(base);
			}
		catch(IOException e)
			{
			// A path that cannot be canonicalized is treated as outside the base.
			return false;
			}
		}//isWithinFolder()
	}//class
