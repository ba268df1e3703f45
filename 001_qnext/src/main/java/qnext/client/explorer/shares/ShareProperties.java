/*
 * Shows a skinned dialog for editing a share's description and, outside Facebook mode, its
 * search-active flag, content-searchable flag and tags. The constructor builds the dialog and
 * loads the current values from the ShareSettings. show() disposes the dialog as soon as
 * setVisible(true) returns. Values are written back only when parseAction receives an "ok" action,
 * which also hides the dialog; any other way of leaving it keeps the settings as they were.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.Toolbox;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JFrame;

import qnext.client.server.ClientContext;
import qnext.client.user.ShareSettings;

public class ShareProperties implements ApplicationCallback {

  // Application variables
  private ClientContext context = null;


  private SkinDialog dialog = null;
  private InstanceCheckBox activeCheckBox = null;
  private InstanceCheckBox contentCheckBox = null;
  private InstanceTextPane descriptionPane = null;
  private InstanceTextPane tagsPane = null;


  private ShareSettings shareSettings;
  /**
   * Read once at construction, so the dialog layout and the set of fields loaded in createDialog
   * and saved in parseAction always match, even if the mode changes later.
   */
  private boolean facebookMode;


  public ShareProperties(ClientContext context, ShareSettings shareSettings, String shareName) {

    // Validate thread usage
    Skin.validateThread();

    // Save context
    this.context = context;
    this.shareSettings = shareSettings;
    this.facebookMode = ClientContext.isFacebookMode();

    // Create dialog
    try {
      // Exceptions while building the dialog are printed and not rethrown, so the constructor
      // itself always completes.
      createDialog(shareName);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public void show() {
    Skin.validateThread();
    dialog.setVisible(true);
    dialog.dispose();
  }


  /**
   * Create the dialog window
   */
  private void createDialog(String shareName) throws Exception {

    // Get focused window
    JFrame active = context.getMainFrame();
    // The active window becomes the dialog's owner when it is a JFrame; otherwise the main frame
    // is kept.
    Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (focused instanceof JFrame) active = (JFrame) focused;

    // Create dialog
    if (facebookMode)
      dialog = new SkinDialog(context.skin, this, active, "ZONEPROP_ADVANCED_FB", true, null);
    else
      dialog = new SkinDialog(context.skin, this, active, "ZONEPROP_ADVANCED", true, null);

    // Get controls
    activeCheckBox = (InstanceCheckBox) dialog.getSkinContentPane().findComponent(
            "search.active", InstanceCheckBox.class);
    contentCheckBox = (InstanceCheckBox) dialog.getSkinContentPane().findComponent(
            "search.content", InstanceCheckBox.class);
    descriptionPane = (InstanceTextPane) dialog.getSkinContentPane().findComponent(
            "description", InstanceTextPane.class);
    tagsPane = (InstanceTextPane) dialog.getSkinContentPane().findComponent(
            "tags", InstanceTextPane.class);

    // Set settings
    if (!facebookMode) {
      // In Facebook mode the search and tag controls are neither loaded nor saved; only the
      // description round-trips.
      activeCheckBox.setSelected(shareSettings.isSearchActive());
      contentCheckBox.setSelected(shareSettings.isContentSearchable());
      tagsPane.setText(shareSettings.getTags());
    }
    descriptionPane.setText(shareSettings.getDescription());
    // Focusing and selecting the description lets the user overwrite it by typing straight away.
    descriptionPane.requestFocusInWindow();
    descriptionPane.selectAll();

    // Update title
    String title = Toolbox.replaceAll(context.skin.findStringTableEntry("zone.advanced.title"), "%1", shareName);
    // The "%1" placeholder in the string-table title is replaced with the share name.
    dialog.setTitle(title);
  }


  /**
   * Only acts when nextParam is past index 2, so params[2] is read only then; actions other than
   * "ok" are ignored.
   */
  public void parseAction(InstanceQuery parent, String[] params, int nextParam) {

    // Validate thread usage
    Skin.validateThread();

    // Process actions
    if (nextParam > 2) {

      // Check action
      if (params[2].equalsIgnoreCase("ok")) {

        // Save settings
        shareSettings.setDescription(descriptionPane.getText());
        // Mirrors the load condition in createDialog, so Facebook mode never overwrites search
        // settings or tags.
        if (!facebookMode) {
          shareSettings.setSearchActive(activeCheckBox.isSelected());
          shareSettings.setContentSearchable(contentCheckBox.isSelected());
          shareSettings.setTags(tagsPane.getText());
        }

        // Hide dialog
        dialog.setVisible(false);
      }
    }
  }

}
