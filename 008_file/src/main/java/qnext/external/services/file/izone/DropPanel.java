/*
 * Builds the skinned panel shown while the zone has no content. It is an inset-bordered container
 * holding one EmptyContentPanel, with a FolderDropHandler on it so that files dropped onto the
 * panel reach the owning IZonePanel. The private constructor only forwards the looked-up template,
 * a fresh FramePanel and zero focus insets to InstancePanel.
 */
package qnext.external.services.file.izone;

import com.zalrelix.skin.ComponentTemplate;
import com.zalrelix.skin.FrameBorder;
import com.zalrelix.skin.FramePanel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinBorder;
import com.zalrelix.skin.SkinFrame;

import java.awt.BorderLayout;
import java.awt.Insets;

import qnext.services.api.ConfigurationAPI;

final class DropPanel extends InstancePanel {
  
  private DropPanel(SkinFrame frame, ComponentTemplate template, FramePanel panelFrame, Insets focusInset) {
    super(frame, template, panelFrame, focusInset);
  }
  
  public DropPanel(ConfigurationAPI config, SkinFrame frame, IZonePanel main) {
    this(frame, config.skin.getSkin().findTemplate("Default.Static"), new FramePanel(), new Insets(0, 0, 0, 0));

    Skin local = config.skin.getSkin();   
    FrameBorder frameBorder = local.findBorder("Border.Inset");
    this.setBorder(new SkinBorder(frameBorder));     
    
    this.setLayout(new BorderLayout());
    this.add(new EmptyContentPanel(config, frame, main));
    this.setDropTarget(new FolderDropHandler(main));
  }
}
