package qnext.services.api;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinException;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinParser;
import com.zalrelix.skin.SkinUtility;

import javax.swing.JFrame;

import qnext.client.server.ClientContext;

/**
 * Gives a plug-in the skin of the client context it runs in: the skin itself, its utility to
 * build skinned components and dialogs, the context's windows and the loading of the plug-in's
 * own skin extensions.
 * <p/>
 * Windows are named by number: 0 the main window, 1 the window that owns the plug-in's dialogs,
 * 2 the window of the plug-in's panel. A context holds one window, the one every number names.
 */
public final class SkinAPI 
{
  /** Context whose skin and windows are given */
  private final ClientContext context;
  
  /**
   * Creates a skin API for a client context
   * 
   * @param context Client or zone context
   */
  public SkinAPI(ClientContext context)
  { this.context = context; }
  
  /**
   * Returns the skin of the context
   * 
   * @return Skin object
   */
  public Skin getSkin()
  { return(context.skin); }
  
  /**
   * Returns the skin utility used to build skinned components, dialogs and file choosers
   * 
   * @return SkinUtility object
   */
  public SkinUtility getUtility()
  { return(context.skin.getUtility()); }
  
  /**
   * Returns a window of the context as a skin frame
   * 
   * @param which Window number
   * 
   * @return Skin frame
   */
  public SkinFrame getSkinFrame(int which)
  { return(context.getSkinFrame()); }
  
  /**
   * Returns a window of the context as a frame, the parent of the dialogs a plug-in opens
   * 
   * @param which Window number
   * 
   * @return Frame
   */
  public JFrame getFrame(int which)
  { return(getSkinFrame(which).getFrame()); }
  
  /**
   * Returns the native handle of a window of the context, which the native file choosers take
   * 
   * @param which Window number
   * 
   * @return Window handle or 0 if none is known
   */
  public int getWindowReference(int which)
  { return(getWindowReference(getSkinFrame(which))); }
  
  /**
   * Returns the native handle of a skin frame
   * 
   * @param frame Skin frame
   * 
   * @return Window handle or 0 if none is known
   */
  public int getWindowReference(SkinFrame frame)
  {
    if ((frame == null) || (frame.getFrame() == null) || (context.nativeLink == null))
      return(0);
    
    return(context.nativeLink.getWindowHandle(frame.getFrame().getTitle()));
  }
  
  /**
   * Loads a skin extension of a plug-in (a description on the class path) into the skin, so the
   * windows it describes can be built.
   * 
   * @param owner Plug-in object loading the extension
   * @param resource Class path name of the description
   * @param base Class path folder of its images
   * 
   * @return Parser that loaded the extension or null if it could not be loaded
   */
  public SkinParser loadSkinExtension(Object owner, String resource, String base)
  {
    SkinParser parser = new SkinParser(context.skin, resource, base);
    
    try
    {
      parser.parse();
    }
    catch (SkinException exc)
    {
      Skin.getLog().warning("Skin extension of " + owner.getClass().getName() + " not loaded: " + exc.getMessage());
      return(null);
    }
    
    return(parser);
  }
}
