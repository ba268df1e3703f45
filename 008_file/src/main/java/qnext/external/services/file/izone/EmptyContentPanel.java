/*
 * Fills the drop panel with a single help label, padded by PeerConfiguration.CONTENT_HELP_INSET,
 * whose string-table text depends on whether config.isFacebookShare() is true. The panel also
 * installs its own FolderDropHandler, so a drop that lands on the label area still reaches the
 * IZonePanel.
 */
package qnext.external.services.file.izone;

import com.zalrelix.skin.ComponentTemplate;
import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.FramePanel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import qnext.client.implement.PeerConfiguration;
import qnext.services.api.ConfigurationAPI;

final class EmptyContentPanel extends InstancePanel {
  
  private EmptyContentPanel(SkinFrame frame, ComponentTemplate t, FramePanel p, Insets fIn) {
    super(frame, t, p, fIn);
  }
  
  public EmptyContentPanel(ConfigurationAPI config, SkinFrame frame, IZonePanel main) {
    this(frame, config.skin.getSkin().findTemplate("Default.Static"), new FramePanel(), new Insets(0, 0, 0, 0));
    Skin local = config.skin.getSkin();    

    this.setLayout(new BorderLayout()); 
    Border dropBorder = new EmptyBorder(PeerConfiguration.CONTENT_HELP_INSET.top, PeerConfiguration.CONTENT_HELP_INSET.left, PeerConfiguration.CONTENT_HELP_INSET.bottom, PeerConfiguration.CONTENT_HELP_INSET.right);	
    this.setBorder(dropBorder);
      
    InstanceLabel helpLabel = config.skin.getSkin().utility.createTemplateLabel();

    String help = null;
    if(config.isFacebookShare()) help = local.findStringTableEntry("live.zone.option.shares.edit.facebook");
    else help = local.findStringTableEntry("IDS_FTP_LABEL_IZONE_NOCONTENT");
    helpLabel.setText(help);

    FrameLabel f = (FrameLabel)(Object)helpLabel.getFrameComponent();
    // setJustification(2) and setAdjustZeroHeight(true) configure the label's frame before it is
    // realized below.
    f.setJustification(2);
    f.getBounds().setAdjustZeroHeight(true);
    // The label is added first, so realizeParent and realizeComponent run with this panel already
    // holding the label they realize.
    this.add(helpLabel);
    f.realizeParent(this, helpLabel);
    f.realizeComponent(config.skin.getSkin(), helpLabel, helpLabel.getComponentTemplate()); 
    this.setDropTarget(new FolderDropHandler(main));     
  }
}
