/*
 * Test viewer that shows a BinaryTile node as a thumbnail. Its static initializer registers one
 * instance for the BinaryTile class when the class is loaded. view adds a red-bordered 100x100
 * image component to the host panel and fills it with the tile's decoded image, scaled to fit. Any
 * failure while decoding leaves the component empty.
 */
package qnext.external.services.sphoto.view;

import com.zalrelix.skin.InstanceImage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.test.nodeview.NodeViewer;
import qnext.external.services.common.data.test.registry.NodeViewRegistry;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.services.api.SkinAPI;

public class PhotoNodeView implements NodeViewer {
  private static final Class nodeClass;

  static {
    // The class object is taken from a throwaway tile built with an all-null context.
    nodeClass = new BinaryTile(new NodeContext(null, null, null, null)).getClass();

    NodeViewRegistry.getInstance().register(nodeClass,
        new PhotoNodeView());
  }

  @Override
  public void view(SkinAPI api,
      Object content,
      JPanel hostPanel) {
    InstanceImage img0 = api.getUtility().createTemplateImage();
    // Pins the 100x100 component to the left edge and to the bottom of its parent.
    ViewSkin.setBounds(img0,
        "0",
        "Parent.Height - tag{this}.height",
        "100",
        "100");
    img0.setBorder(BorderFactory.createLineBorder(Color.RED));
    hostPanel.add(img0);

    Graphics g = null;
    try {
      BinaryTile photo = (BinaryTile) content;
      Image img = photo.decodeImage().getImage();
      // Scales the whole image into 100x100, ignoring its aspect ratio.
      BufferedImage thumb = new BufferedImage(100,
          100,
          BufferedImage.TYPE_3BYTE_BGR);
      g = thumb.getGraphics();
      g.drawImage(img,
          0,0,100,100,
          0,0,img.getWidth(null),img.getHeight(null),
          null);
      g.dispose();
      img0.setIcon(new ImageIcon(thumb));
    }
    catch(Exception e) {
    }
    finally {
      if (null != g) { g.dispose(); }
    }
  }
}
