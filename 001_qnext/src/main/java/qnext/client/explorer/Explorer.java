/*
 * Wraps a Desktop holding the chain and a DeskPane holding the content, toolbar and sidebar. It
 * gives the home extension one place to switch content, set the chain and title, and read or test
 * the active path. initialize must run before other methods except getServer, because they
 * dereference desktop or deskPane, which it creates. Content switches skip work when the path is
 * already active unless forced. Before installing the next CollectionListener, they notify the
 * previous one.
 */
package qnext.client.explorer;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemCollectionView;
import com.zalrelix.explorer.DeskPane;
import com.zalrelix.explorer.Desktop;
import com.zalrelix.explorer.PathRegistry;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.sidebar.OptionManager;
import com.zalrelix.utility.QnextPermission;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import qnext.client.server.ClientContext;

public final class Explorer
{
   private ClientContext server;
   private OptionManager options;
   private Desktop desktop;
   private DeskPane deskPane;
   private CollectionListener collectionListener;

   public Explorer(ClientContext server)
   {
      this.server = server;
   }

   /**
    * Requires the caller to hold the "Access Server" QnextPermission; checkPermission throws a
    * SecurityException when it is not granted.
    */
   protected ClientContext getServer()
   {
      System.getSecurityManager().checkPermission( new QnextPermission("Access Server") );
      return server;
   }

   public Window getWindow() { return SwingUtilities.getWindowAncestor(deskPane.getComponent()); }
   public JComponent getContent() { return deskPane.getComponent(); }
   public JComponent getToolbar() { return deskPane.getToolbar(); }
   public Component getDeskContent() { return deskPane.getDeskPaneContent(); }
   public void truncateChain(int position)
   {
      desktop.truncateChain(position, true);
   }
   public void setChain(ChainString[] chain) { desktop.setChain(chain); }
   public void appendChain(ChainString[] chain) { desktop.appendChain(chain); }
   public void setTitle(String title) { deskPane.setTitle(title); }
   public String[] getActivePath() { return deskPane.getActivePath(); }
   public boolean isActivePath(String[] path) { return deskPane.isActivePath(path); }

   /**
    * The outgoing listener hears of its removal before the new one is stored; a null new listener
    * is allowed, and then the next swap notifies nobody.
    */
   private void swapCollectionListener(CollectionListener collectionListener)
   {
      if (this.collectionListener != null)
         this.collectionListener.collectionRemoved();
     this.collectionListener = collectionListener;
   }

   /**
    * Returns false and changes nothing when the path is already showing and bForce is false. The
    * view's build runs only after setContent has placed it in the pane.
    */
   public boolean setDeskCollection(CollectionListener collectionListener, DeskItemCollection collection, String[] path, boolean bForce)
   {
      if (bForce == false && deskPane.isActivePath(path))
         return false;
      swapCollectionListener(collectionListener);
      // server.skin is read directly, without the permission check that getServer performs.
      DeskItemCollectionView view = collection.getView(server.skin);
      deskPane.setContent(view, path, bForce);
      view.build();
      return true;
   }

   /**
    * Same guard and listener swap as setDeskCollection, but for a ready-made component that needs
    * no build step.
    */
   public boolean setDeskCustomView(CollectionListener collectionListener, JComponent customView, String[] path, boolean bForce)
   {
      if (bForce == false && deskPane.isActivePath(path))
         return false;
      swapCollectionListener(collectionListener);
      deskPane.setContent(customView, path, bForce);
      return true;
   }

   public PathRegistry getRegistry()
   {
      return deskPane.getRegistry();
   }

   public OptionManager getOptions() { return options; }
   public void hideOptions() { deskPane.getSidebar().getComponent().setVisible(false); }
   public void showOptions() { deskPane.getSidebar().getComponent().setVisible(true); }
   /**
    * Create the chain and the desk pane and add them to the given parent.
    */
   public void initialize(JComponent parent, ChainString chain, String title)
   {
      // In trial mode the frame title is replaced, and both Desktop and DeskPane receive false for
      // their final flag.
      if (ClientContext.isTrial())
         server.getFrame().setTitle(server.skin.findStringTableEntry("live.title.facebook"));
      desktop = new Desktop(server.skin, chain, !ClientContext.isTrial());
      deskPane = new DeskPane(server.skin, !ClientContext.isTrial());
      deskPane.setTitle(title);
      // Starts with an empty chain; the chain given to initialize reaches only the Desktop
      // constructor.
      desktop.setChain(new ChainString[]{});
      desktop.setContent(deskPane.getComponent());
      parent.add(desktop.getComponent(), BorderLayout.CENTER);
      // Fills the pane with an empty "home" collection under a null path until Home replaces it;
      // unlike setDeskCollection, build is not called and no CollectionListener is touched.
      DeskItemCollection collection = new DeskItemCollection("home");
      DeskItemCollectionView view = collection.getView(server.skin);
      deskPane.setContent(view, null, false);
      // options stays null until here, so getOptions called before initialize returns null.
      options = new OptionManager(server.skin);
      deskPane.getSidebar().getContainer().add(options, BorderLayout.CENTER);
   }
}
