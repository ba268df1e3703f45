/*
 * Models one node of a tree of shared folders and files. Each node holds a display name, a system
 * path with any trailing slash removed, a type code from FileTypeList, size, date, UI selection
 * and sort state, a parent link and a Vector of child nodes. On the top node, each child acts as a
 * share. findPathSystem, getWebVirtualFolder and getRemotePath(String) translate between web paths
 * starting with "$/", whose first segment is a share's virtual name, and system paths under that
 * share's pathSystem. isWithin checks that each translated path stays under its share after
 * normalization. Children enter through addChild, which skips duplicate system paths and renames
 * clashing folder names, and sortChilds reorders them in place.
 */
package qnext.external.services.file.com;

import java.io.File;
import java.io.Serializable;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

public class FolderVirtual implements Serializable {
	
	/**
	 * Prefix of every web virtual path; findPathSystem and getWebVirtualFolder drop its two
	 * characters with substring(2) before matching share names.
	 */
	public static final String STR_ROOT_WEB = "$/";
	public static final String STR_ROOT = "<$$$root>";
	public static final String STR_BACK = "<$$$back>";
	public static final String STR_ROOT_NAME = "root";
  
	private boolean canUpload = false;
	private String virtualName = null;
	private String pathSystem = null;
	/**
	 * Defaults to FOLDER, so the no-argument constructor and a File whose type could not be read
	 * both yield a folder.
	 */
	private int pathType = FileTypeList.FOLDER;	
	private long fileSize;
	private long fileDate;
	/**
	 * -1 means no column has been sorted yet; sortChilds compares against it to decide whether to
	 * flip the direction.
	 */
	private int sortedColumnIndex = -1;
	private boolean sortedDown = false;
	private boolean downloading = false;
	private boolean selected = false;
	private boolean focused = false;
	private boolean selectedCTRL = false;
	private boolean selectedSHIFT = false;

    /**
     * Raw Vector whose elements are all cast to FolderVirtual by the methods below, so only
     * FolderVirtual instances may be stored in it.
     */
    private Vector childList = new Vector();
    /**
     * Null only on the topmost node; getRoot follows these links upward until it reaches null.
     */
    private FolderVirtual parent = null;
	private boolean checkedStatus = false;
	private boolean editing = false;	
	private String statusMessage = "";	
    /**
     * Cached result of calcHash; clearChildren resets it to 0 along with the children.
     */
    private long hash = 0;	
    private String ext = null;    
    public boolean fromServer = false;
    public boolean labelFocused = false;
    
	
	public boolean getLabelFocused() {
		return this.labelFocused;
	}
	public void setLabelFocused(boolean val) {
		labelFocused = val;
	}
	public void setExt(String _ext) {
		ext = _ext;
	}
	
	public String getExt() {
		return ext;
	}
	
	public boolean isFile() {
		if(pathType  == FileTypeList.FILE ) {
			return true;
		}
		return false;		
	}
	
	public boolean isFolder() {
		if(pathType  == FileTypeList.FOLDER ) {
			return true;
		}
		return false;		
	}
	
	public boolean isBackFolder() {
		if(pathType  == FileTypeList.BACK ) {
			return true;
		}
		return false;		
	}
	
	public boolean isRoot() {
		if(pathType  == FileTypeList.ROOT ) {
			return true;
		}
		return false;		
	}
	
	public boolean isSearchFolder() {
		if(pathType  == FileTypeList.SEARCH ) {
			return true;
		}
		return false;		
	}
	public boolean isRemovedFile() {
		if(pathType  == FileTypeList.REMOVED_FILE ) {
			return true;
		} 
		return false;
	}
	
	public boolean isRemovedFolder() {
		if(pathType  == FileTypeList.REMOVED_FOLDER ) {
			return true;
		}
		 return false;
	}
	public FolderVirtual() {		
	}

	public FolderVirtual(int pathType) {
		this.pathType = pathType;
	}
	/**
	 * The display name is normalized and then has bad file-name characters replaced, while the
	 * system path keeps its original characters and only loses a trailing slash in setPathSystem.
	 */
	public FolderVirtual(File file) {
		virtualName = FileSupport.normalize( FileSupport.getSystemDisplayName(file) );
		virtualName = FileSupport.replaceBadFileNameChars(virtualName);
		

		setPathSystem(FileSupport.normalize( file.getPath() ));
		
		// If a SecurityException is thrown here, pathType keeps its FOLDER default and size and
		// date stay 0.
		try{
			if(file.isFile()) {
				pathType = FileTypeList.FILE;
			} else {
				pathType = FileTypeList.FOLDER;
			}
			setFileSize(file.length());
			setFileDate(file.lastModified());			
		} catch (SecurityException se) {
			// we don't have rights to access the file or folder
		}
	}

	/**
	 * The ".." entry gets this node's parent rather than this node, so following it climbs one
	 * level. It copies this node's date and is returned so the caller can adjust it further.
	 */
	public FolderVirtual addBackFolderChild() {
		FolderVirtual fv = new FolderVirtual(FileTypeList.BACK);
		fv.setVirtualName("..");
		fv.setParent(getParent());
		fv.setFileDate(getFileDate());						
        childList.add(fv); 
        return fv;
	}
	/**
	 * Unlike the back entry, the search entry is parented to this node and is stamped with the
	 * current time; getSearchFolder later returns the first such child, or null.
	 */
	public void addSearchFolder(String searchDefDir) {
		FolderVirtual fv = new FolderVirtual(FileTypeList.SEARCH);
		fv.setVirtualName(searchDefDir);
		fv.setParent(this);
		fv.setFileDate(System.currentTimeMillis());		
        childList.add(fv); 
	}
	public FolderVirtual getSearchFolder() {
		Vector v = getChildList();
		for(int i = 0; i < v.size(); i++) {
			FolderVirtual fv = (FolderVirtual)v.get(i);			
			if( fv.isSearchFolder()) {
				return fv;
			}
		}
		return null;
	}
	/**
	 * Walks up the parents, prepending each name plus "/" until it reaches a node of type ROOT,
	 * whose own name is left out. Example: ROOT > "docs" > "a.txt" gives "docs/a.txt/", or
	 * "/docs/a.txt/" with addPrefix. Called on the ROOT node itself, it gives "" or "/".
	 */
	public String getRemotePath(boolean addPrefix) {
		FolderVirtual fv = this;
		String s = "";
		for(;fv.isRoot() == false;) {
			s = fv.getVirtualName() + "/" + s;
			fv = fv.getParent();
		}
		if( addPrefix ) {
			return "/" + s;
		}
		return s;
	}
    /**
     * Compares only direct children, exactly and case-sensitively.
     */
    public boolean isNameUniq(String name) {
        FolderVirtual fv = null;
        Vector childList = getChildList();
        for(int i = 0; i < childList.size(); i++) {
            fv = (FolderVirtual)childList.get(i);
            String n = fv.getVirtualName();
            if( n.compareTo(name) == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Children without a system path are skipped, so they never make a path count as taken.
     */
    public boolean isPathUniq(String path) {
        FolderVirtual fv = null;
        Vector childList = getChildList();
        for(int i = 0; i < childList.size(); i++) {
            fv = (FolderVirtual)childList.get(i);
            String pathSystem = fv.getPathSystem();
            if( pathSystem != null && pathSystem.compareTo(path) == 0) {
                return false;
            }
        }
        return true;
    }
    
    
	/**
	 * The new child is dropped without notice when a sibling already has the same system path. A
	 * folder whose name clashes gets a numbered suffix built from the original name each time: "x"
	 * is tried as "x_0", then "x_1", and so on. Files keep their names even when duplicated. The
	 * child's parent link is not set here.
	 */
	public void addChild(FolderVirtual folderVirtual) {
        if(!isPathUniq(folderVirtual.getPathSystem())) {
            return;
        }        
		String name = folderVirtual.getVirtualName();
        String baseName = name;
        int i = 0;
        // folder items should be unique in name
        if(folderVirtual.isFolder()) {
            for( ;isNameUniq(name) == false;) {
                name = baseName + "_" + Integer.toString(i);
                i++;
            }
        }
		folderVirtual.setVirtualName(name);
        childList.add(folderVirtual);                        
    }
	public Vector getChildList() {
	 	return childList;
	}
	/**
	 * Stores the given Vector itself, so later changes made by the caller through that reference
	 * show up in this node.
	 */
	public void setChildList(Vector childList) {
	 	this.childList = childList;
	}
	public  void setCheckedStatus(boolean cs) {
	 	checkedStatus = cs;
	}
	public  void setEditingStatus(boolean editState) {
	 	editing = editState;
	}
	public boolean isEditing() {
		return editing;
	}
	public boolean getCheckedStatus() {
	 	return  checkedStatus;
	}	
	public FolderVirtual getParent() {
        return parent;
    }	
    public  void setParent(FolderVirtual parent) {
        this.parent = parent;
    }	
	public String getVirtualName() {
		return virtualName;
	}
	public void setVirtualName(String fileName) {
		this.virtualName = fileName;
	}
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
    public long getFileSize() {
        return fileSize;
    }	
    public void setFileDate(long fileDate) {
        this.fileDate = fileDate;
    }
    public long getFileDate() {
        return fileDate;
    }		
	public void setPathType(int pathType) {
		this.pathType = pathType ;
	}
	/**
	 * Integer.parseInt throws NumberFormatException for text that is not a decimal integer,
	 * leaving the type unchanged.
	 */
	public void setPathType(String sPathType) {
		this.pathType = Integer.parseInt(sPathType);
	}
	public int getPathType() {
		return pathType;
	}		
	/**
	 * The path must be non-null. "/" is kept as it is so that the filesystem root is not reduced
	 * to an empty string; any other path has its trailing slash removed.
	 */
	public void setPathSystem(String path) {        		
        if( path.equals("/") == false ) {
		    path = FileSupport.deleteLastSlash( path );
        }
		this.pathSystem = path;
	}
	public String getPathSystem() {
		return pathSystem;		
	}
	public boolean isCanUpload() {
		return canUpload;
	}
	public void setCanUpload(boolean canUpload) {
		this.canUpload = canUpload;
	}
	public int getChildCount() {
		return childList.size();	
	}	
	/**
	 * Resetting the hash to 0 keeps a value computed for the old children from being reported;
	 * passing true also forgets the sort column, so the next sortChilds starts with sortedDown
	 * false.
	 */
	public void clearChildren(boolean removeSort) {		
		if(removeSort) {
			sortedColumnIndex  = -1;
		}
		childList.removeAllElements();
        hash = 0;
	}
	public int getSortedColumnInd() {
		return sortedColumnIndex;
	}
	public boolean isSortedDown() {
		return sortedDown;
	}

	public void setSortedDown(boolean sortedDown) {
		this.sortedDown = sortedDown;
	}
	/**
	 * A negative column is treated as 0. Sorting the same column again flips the direction, and a
	 * new column starts with sortedDown false; for example, sortChilds(1) twice gives false and
	 * then true. Sort state is updated even when there are fewer than two children. The sorted
	 * array is copied back into the same Vector, so holders of getChildList see the new order.
	 */
	public void sortChilds(int sortColumn) {	
		
		if(sortColumn < 0) sortColumn = 0;
		if(sortedColumnIndex >= 0 && sortedColumnIndex == sortColumn) {
			sortedDown = !sortedDown;
		} else {	
			sortedDown = false;					
		}	    
		sortedColumnIndex = sortColumn;
        if(getChildCount() < 2) {
            return;
        }
        Object[] colInfo = new Object[getChildCount()];
        for (int i = 0; i < colInfo.length; i++) {           
            colInfo[i] = childList.get(i);
        }        
        Arrays.sort(colInfo, new FolderSorter(sortedDown, sortColumn));
		childList.removeAllElements();
        for (int i = 0; i < colInfo.length; i++) {                       
            childList.add( colInfo[i] );
        }         
	}
	
	public void toggleCanUpload() {
		canUpload = !canUpload;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String message) {
		statusMessage = message;
	}
	public void setSelected(boolean selectFlag) {
		selected = selectFlag;
	}
	public void setDownloading(boolean dwFlag) {
		downloading  = dwFlag;
	} 
	public boolean isDownloading() {
		return downloading;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setFocused(boolean selectFlag) {
		focused  = selectFlag;
	}
	public boolean isFocused() {
		return focused;
	}
	
	public void setSelectedCTRL() {
		selectedCTRL  = true;
	}
	
	public boolean isSelectedSHIFT() {
		return selectedSHIFT;
	}
	
	public void clearSelectedSHIFT() {
		selectedSHIFT = false;
	}
	

	public boolean isSelectedCTRL() {
		return selectedCTRL;
	}	
	
	/**
	 * Entering the SHIFT state also clears the plain selected flag.
	 */
	public void setSelectedSHIFT() {
		selectedSHIFT  = true;
		selected = false;
	}
	
	public void clearSelectedCTRL() {
		selectedCTRL  = false;
	}
	
	/**
	 * Returns "" when the node has no system path, such as a back or search entry.
	 */
	public  String getExtension () {
        if(pathSystem == null) {
            return "";
        }
		return FileSupport.getExtension(this.pathSystem);
	}

	/**
	 * Requires an exact match with "$/", while isWebFolder accepts any path that starts with it.
	 */
	public static boolean isWebRoot(String path) {
		if(path.equals(STR_ROOT_WEB)) {
			return true;
		}
		return false;
	}

	public static boolean isWebFolder(String path) {
		if(path.startsWith(STR_ROOT_WEB)) {
			return true;
		}
		return false;
	}
	
	public long calcHash() {
        hash = FileSupport.toHash( getChildList() );  
        return hash;
	}
		
	public void setHash(long value) {
        hash = value;
	}
	
	
	public long getHash() {
	  return hash;
	}
		
	/**
	 * Stops at the node that has no parent, whatever its type, whereas getRemotePath(boolean)
	 * stops at the first node of type ROOT.
	 */
	public FolderVirtual getRoot() {
		FolderVirtual parent = getParent();
		if(parent == null) {
			return this;
		}
		for(;parent.getParent() != null;) {
			parent = parent.getParent();
		}
		return parent;
	}
	
	/**
	 * Searches depth-first, checking each node before its subtree, and stops at the first
	 * downloading node; a null list counts as none.
	 */
	public static boolean isAnyChildTreeDoDownload(Vector list) {
		if(list == null) {
			return false;
		}
		for(int i = 0; i < list.size(); i++) {
			FolderVirtual fv = (FolderVirtual)list.get(i);			
			if(fv.isDownloading()) {
				return true;
			}
			Vector childList = fv.getChildList();			
			if(isAnyChildTreeDoDownload(childList)) {
				return true;
			}			
		}
		return false;
	}
	
	/**
	 * Looks only at the nodes in the list itself, not at their children.
	 */
	public static boolean isAnyChildDoDownload(Vector list) {
		if(list == null) {
			return false;
		}
		for(int i = 0; i < list.size(); i++) {
			FolderVirtual fv = (FolderVirtual)list.get(i);			
			if(fv.isDownloading()) {
				return true;
			}		
		}
		return false;
	}
	
	
	
	/**
	 * Both paths are normalized and lose a trailing slash. Equal lengths give false. Otherwise the
	 * part of base past sub's length decides: base "/a/b/c" with sub "/a/b" leaves "/c", which
	 * gives false, while base "/a/bc" with sub "/a/b" leaves "c", which gives true. sub must not
	 * be longer than base, or substring throws.
	 */
	public boolean isPathDifferent(String base, String sub) {
		String file = FileSupport.deleteLastSlash( FileSupport.normalize(base) );
		String dir  = FileSupport.deleteLastSlash( FileSupport.normalize(sub) );
		if(file.length() == dir.length()) {
			return false;
		}
		String rest = file.substring(dir.length());
		if(rest.startsWith("/")) {
			return false;
		}
		
		return true;
	}
	
	
	
    /**
     * Compares the normalized path case-insensitively with each child's system path and returns a
     * label for the first match, e.g. name "Docs" at "/home/u/docs" gives "( Docs) /home/u/docs";
     * returns null when nothing matches.
     */
    public String getDuplicatedShare(String remotePath) {
		remotePath = FileSupport.normalize(remotePath);
		for(int i = 0; i < childList.size(); i++) {
			FolderVirtual f = (FolderVirtual)childList.get(i);
			String subPath = f.getPathSystem();
			String share = "( " + f.getVirtualName() + ") " + subPath;
			if(remotePath.equalsIgnoreCase(subPath)) {
				return share;
			}
		}
		return null;
    }
	
	
	/**
	 * The first child whose system path is a string prefix of systemPath wins, so child order
	 * matters. Example: share "Docs" at "/home/u/docs" maps "/home/u/docs/a.txt" to
	 * "$/Docs/a.txt". For a share at "/", the remainder has no leading slash, so one is inserted.
	 * Returns null when no share matches.
	 */
	public String getRemotePath(String systemPath) {
         for(int i = 0; i < childList.size(); i++) {
			FolderVirtual f = (FolderVirtual)childList.get(i);                  
			String _path = f. getPathSystem();
            if(_path == null || systemPath.startsWith(_path) == false) {
                continue;
            }
			String rootName = "$/" + f.getVirtualName();
			String path1 = systemPath.substring(_path.length(), systemPath.length());		
            String remotePath;
            if( _path.equals("/")) {
              remotePath = rootName + "/" + path1;              
            } else {
              remotePath = rootName + path1;					
            }
            return remotePath;        
		}
		return null;
	}
	
	/**
	 * Returns null unless the path starts with "$/". fsn is resolved to a folder node, this node
	 * itself when fsn is "$/", and vParent is matched against that folder's child names. The
	 * normalized system path of the first child with that exact name is returned, or null.
	 */
	public String getWebVirtualFilePath(String virtualFilePath) {
		String vfp = FileSupport.normalize(virtualFilePath);		
		if(vfp.startsWith(STR_ROOT_WEB) == false) {
			return null;
		}
		vfp = FileSupport.deleteLastSlash(vfp);		
		String fsn = FileSupport.stripPath(vfp);
		String vParent = FileSupport.getNameFromPath(vfp);
		
		FolderVirtual fv = null;
		if(fsn.equals(STR_ROOT_WEB)) {
			fv = this;
		} else {
			fv = getWebVirtualFolder(fsn);
			if(fv == null) {
				return null;
			}
		}
		
		Vector v = fv.getChildList();
		for(int i = 0; i < v.size(); i++) {
			FolderVirtual cfv = (FolderVirtual)v.get(i);
			String _path =  FileSupport.normalize( cfv. getPathSystem() );
			String vName = cfv.getVirtualName();
			if(vName.equals(vParent)) {
				return _path;
			}
		}
		return null;
	}

	/**
	 * Splits the text after "$/" at its first slash: "$/Docs/sub" gives the share name "Docs" and
	 * the rest "/sub", which keeps its leading slash. A path with no slash names the share itself.
	 * The first share with that exact name decides the result.
	 */
	public FolderVirtual getWebVirtualFolder(String virtualPath) {		
		FolderVirtual result = null;
		virtualPath = FileSupport.normalize(virtualPath);		
		if(virtualPath.startsWith(STR_ROOT_WEB) == false) {
			return null;
		}
		String subPath = virtualPath.substring(2);
		String whole = FileSupport.deleteLastSlash( subPath );
		int ii = whole.indexOf("/"); 
		String parentName;
		String childPart;
		if(ii > 0) {
			parentName = whole.substring(0, ii);
			childPart = whole.substring(ii, whole.length());
		} else {
			parentName = whole;
			childPart = ""; 
		}
		Vector childList = getChildList();
		for(int j = 0; j < childList.size(); j++) {
			FolderVirtual fv = (FolderVirtual)childList.get(j);
			String webName = fv.getVirtualName();
			
			if( webName.equals(parentName) ) {
				String fileSystemPath = null;
				if(childPart.length() > 0) {
					fileSystemPath = fv.getPathSystem() +  "/" + childPart;
				} else {
					fileSystemPath = fv.getPathSystem();
				}
				// Returns null when normalizing ".." segments would take the path outside the
				// share, e.g. "$/Docs/../../x".
				if(!isWithin(fv.getPathSystem(), fileSystemPath)) {
					return null;
				}
				// Returns null when the target does not exist or is not a directory.
				File file = new File(fileSystemPath);
				if(file.isDirectory() == false) {
					return null;
				}
				// The result is rebuilt from disk rather than taken from cached children. Listed
				// entries are wrapped one by one without addChild, so they get no renaming, no
				// duplicate check and no parent link. If listFiles returns null, the loop goes on
				// and this childless result is returned at the end unless a later share replaces
				// it.
				result = new FolderVirtual(file);

				// set child list				

				Vector fileList        = new Vector();  
				File[] fList = file.listFiles();
				if(fList != null) {
					for(int i = 0; i < fList.length; i++) {
						File f = fList[i];														
						FolderVirtual fChild = new FolderVirtual(f);		
						fileList.add(fChild); 
					}
					result.setChildList(fileList);
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * True only for a child that is not a file, whose system path equals path exactly, and whose
	 * upload flag is set.
	 */
	public boolean getChildUploadGrantState(String path) {
		isCanUpload();

		Vector childList = getChildList();
		for(int i = 0; i < childList.size(); i++) {			
			FolderVirtual cf = (FolderVirtual)childList.get(i);
			if( cf.isFile()) {
				continue;
			}
			String subPath = cf.getPathSystem();
			if( path.equals(subPath) && cf.isCanUpload() ) {
				return true;
			}
		}
		return false;
	}

    /**
     * The first child whose system path is a plain string prefix of the normalized path decides
     * the result; with no such child the answer is false.
     */
    public boolean getParentUploadFlag(String path) {
		path = FileSupport.normalize(path);
		
		
		Vector childList = getChildList();
		for(int i = 0; i < childList.size(); i++) {			
			FolderVirtual cf = (FolderVirtual)childList.get(i);
            String subPath = cf.getPathSystem();
            if( subPath != null && path.startsWith( subPath)) {
                return cf.isCanUpload();
            }
        }
		return false;		
    }
	
	
	
	// virtual path to system path
	public String findPathSystem(String path) {

		// Returns null for any path that does not start with "$/".
		if(path.startsWith(STR_ROOT_WEB) == false) {
			return null;
		}
		

		final String DELIM = "/";	
		final String vpath = path.substring(2);
																
		String result = null;
		String name = null;
		
		FolderVirtual fv = null;
		// A share matches when its name equals the whole remainder, ignoring case, or when the
		// remainder starts with its name (case-sensitive) followed by "/"; the first match ends
		// the loop.
		for(int i = 0; i < childList.size(); i++) {
			fv = (FolderVirtual)childList.get(i);
			String fvName = fv.getVirtualName();
			
			String pSystem = fv.getPathSystem();
			
			
			if(fvName.equalsIgnoreCase(vpath)) {
				result = pSystem;
				name = fvName;
				break;
			} 
			
			if(vpath.startsWith(fvName)) {
				String sub = vpath.substring( fvName.length() );
				
				if(sub.startsWith(DELIM)) {
					result = pSystem;
					name = fvName;
					break;
				}
			}
		}

		
		
		
		// Error output is skipped for "$/" alone, since the bare root has no share to map to.
		if(result == null) {
			if(path.equals(STR_ROOT_WEB) == false) {
				System.err.println("Remote path error: " + path);
			}
			return null;
		}
		
		// Example: share "Docs" at "/home/u/docs" and path "$/Docs/a/b.txt" give vpath
		// "Docs/a/b.txt", sub "/a/b.txt" and result "/home/u/docs/a/b.txt"; an exact name match
		// gives sub "" and the share path itself.
		String sub = vpath.substring( name.length() );

		String base = result;
		result = result + sub;
		// Rejects results that leave the share once ".." segments are resolved.
		if(!isWithin(base, result)) {
			return null;
		}
		
		return result;
	}

	/**
	 * Both paths are made absolute and normalized, which removes "." and ".." by text only,
	 * without following links. Path.startsWith compares whole name elements, so "/a/bc" is not
	 * within "/a/b". A path the platform cannot parse counts as outside.
	 */
	private static boolean isWithin(String base, String path) {
		try {
			Path b = Paths.get(base).toAbsolutePath().normalize();
			Path p = Paths.get(path).toAbsolutePath().normalize();
			return p.startsWith(b);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	

}
