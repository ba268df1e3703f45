/*
 * Holds thumbnail settings: a ZoomLevel and an enabled flag each for local and virtual thumbnails,
 * plus the last used path. saveToXml writes a size attribute only when its flag is set, and
 * loadFromXml sets each flag from whether that attribute is present and non-empty. update copies
 * state from the host's menu when saving and otherwise resets the menu's mode and selection, so
 * setHost must be called first. clone gives the copy its own ZoomLevels.
 */
package qnext.external.services.sphoto.thumbnail.view;

import java.io.File;

import org.w3c.dom.Element;

import qnext.external.services.lib.util.core.config.XmlConfigurable;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.sphoto.photoview.PhotoPanelConfig;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.photoview.ZoomLevel;

public class ThumbnailSettings 
extends PhotoPanelConfig 
implements Cloneable, XmlConfigurable
{
   public static final String GUI_CONFIGURATION = "GuiConfiguration";
   
   /**
    * These two names are the XML attribute names for the virtual and local sizes.
    */
   protected static final String VIRTUAL_THUMB_SIZE_KEY = "virtual-thumb-size";
   protected static final String LOCAL_THUMB_SIZE_KEY = "local-thumb-size";
   private static final String PATH_LAST_KEY      = "PathLast";
      
   private ZoomLevel localThumbSize = new ZoomLevel();
   private ZoomLevel virtualThumbSize = new ZoomLevel();
   private boolean localThumbEnabled = true;
   private boolean virtualThumbEnabled = true;
   
   private File lastPath = null;
   
   /**
    * Not serialized; it is set only through setHost.
    */
   private transient ThumbnailHost host;
   
   public ThumbnailSettings()
   { 
   }

   public ZoomLevel getLocalThumbSize() 
   {
      return localThumbSize;
   }

   public void setLocalThumbSize(ZoomLevel localThumbSize) 
   {
      this.localThumbSize = localThumbSize;
   }

   public ZoomLevel getVirtualThumbSize() 
   {
      return virtualThumbSize;
   }

   public void setVirtualThumbSize(ZoomLevel virtualThumbSize) 
   {
      this.virtualThumbSize = virtualThumbSize;
   }
   
   public boolean isLocalThumbEnabled() 
   {
      return localThumbEnabled;
   }

   public void setLocalThumbEnabled(boolean localThumbEnabled)
   {
      this.localThumbEnabled = localThumbEnabled;
   }

   public boolean isVirtualThumbEnabled() 
   {
      return virtualThumbEnabled;
   }
   
   public void setVirtualThumbEnabled(boolean virtualThumbEnabled)
   {
      this.virtualThumbEnabled = virtualThumbEnabled;
   }
   
   public void update(boolean save)
   {
      ThumbnailMenuComponent menu = host.getMenu();
      
      if (save)
      {
         // A null menu makes update do nothing, whether saving or not.
         if (null != menu)
         {
            Object current = menu.getCurrentView();
            // Virtual thumbnails count as enabled only when the current view is a ThumbnailView.
            setVirtualThumbEnabled(current instanceof ThumbnailView);
            setVirtualThumbSize(menu.getView().getSelectionModel());
         }
      }
      else
      {
         if (null != menu)
         {
            // Without saving, the menu goes back to mode 0 and its view restores a new ZoomLevel.
            menu.setMode(0);
            menu.getView().restoreSelection(new ZoomLevel());
         }
      }
   }
   
   public void setHost(ThumbnailHost host )
   {
      this.host = host;
   }
   
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      // super.clone copies fields shallowly, so both ZoomLevels are cloned to keep size changes on
      // the copy away from the original; File is immutable, so lastPath can be shared.
      ThumbnailSettings c = (ThumbnailSettings)super.clone();
      c.localThumbSize = (ZoomLevel)localThumbSize.clone();
      c.virtualThumbSize = (ZoomLevel)virtualThumbSize.clone();
      
      c.lastPath = lastPath;
      return c;
   }
   
   public void loadFromXml(Element element)
   {
      String virtualThumbSize = element.getAttribute(VIRTUAL_THUMB_SIZE_KEY);
      String localThumbSize = element.getAttribute(LOCAL_THUMB_SIZE_KEY);
      
      // DOM getAttribute gives an empty string for a missing attribute; for example,
      // virtual-thumb-size="3" enables virtual thumbnails at level 3, a missing one disables them
      // and leaves the level unchanged, and a non-numeric value makes parseInt throw
      // NumberFormatException.
      if (virtualThumbSize != null && virtualThumbSize.length() != 0)
      {
         setVirtualThumbEnabled(true);
         this.virtualThumbSize.setLevel(Integer.parseInt(virtualThumbSize));            
      }
      else
         setVirtualThumbEnabled(false);

      if (localThumbSize != null && localThumbSize.length() != 0)
      {
         setLocalThumbEnabled(true);
         this.localThumbSize.setLevel(Integer.parseInt(localThumbSize));         
      }
      else
         setLocalThumbEnabled(false);
      
      String pathLastName = element.getAttribute(PATH_LAST_KEY);
      // A missing or empty PathLast keeps the current lastPath instead of clearing it.
      if( null != pathLastName && 0 < pathLastName.length() )
      {
         lastPath = Resolution.toFile(pathLastName, false);
      }
   }

   public void saveToXml(Element element)
   {
      // A disabled size is left out, so loading the element later turns its flag off; for example,
      // local disabled at level 5 writes no local-thumb-size attribute.
      if (isLocalThumbEnabled())
         element.setAttribute(LOCAL_THUMB_SIZE_KEY, Integer.toString(localThumbSize.getLevel()));

      if (isVirtualThumbEnabled())
         element.setAttribute(VIRTUAL_THUMB_SIZE_KEY, Integer.toString(virtualThumbSize.getLevel()));
      
      if( null != lastPath )
      {
         element.setAttribute( PATH_LAST_KEY, Resolution.toPathString(lastPath, false) );
      }
   }

   public File getLastPath() 
   {
      return lastPath;
   }

   public void setLastPath(File lastPath) 
   {
      this.lastPath = lastPath;
   }
}
