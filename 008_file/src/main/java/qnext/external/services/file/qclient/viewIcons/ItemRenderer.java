/*
 * Lays out a shared Vector of FolderVirtual items as a row-major grid inside the panel's parent
 * and paints each one: a selection fill, a dotted focus border, an icon with an optional mask
 * overlay, and a name fitted to the label width. When an item is being edited, it shows the shared
 * inline name editor instead of the name. The constructor loads colors, per-mode sizes and the
 * table's font and colors once. setItems then copies one mode's sizes into the active geometry
 * that getItemPosition, getItemIndexAt, isRowOutOfView and paintItem all read, so it must run
 * before any layout or painting. Hit testing and painting compute positions with the same formula,
 * so a click maps to the item drawn under it.
 */
package qnext.external.services.file.qclient.viewIcons;

import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.ImageIcon;

import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FileTypeList;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IND;
import qnext.external.services.file.qclient.ViewFiles;
import qnext.services.api.BaseAPI;

final class ItemRenderer {
   private Color focusColor;

   private Color focusedBorderColor;

   private Color grayLabelColor;

   /**
    * Geometry for each view mode, read once from the skin constants; setItems copies one group
    * into the active fields below.
    */
   private int largeItemWidth;
   private int largeItemHeight;
   private int largeGapV;
   private int largeGapH;
   private int largeLabelWidth;

   private int smallItemWidth;
   private int smallItemHeight;
   private int smallGapV;
   private int smallGapH;
   private int smallLabelWidth;

   private int listItemWidth;
   private int listItemHeight;
   private int listGapV;
   private int listGapH;
   private int listLabelWidth;

   private int tileItemWidth;
   private int tileItemHeight;
   private int tileGapV;
   private int tileGapH;
   private int tileLabelWidth;

   private final Color selectionBackground;
   private final Color selectionForeground;
   private final Color foreground;

   /**
    * Active geometry for the current mode; a gap comes before each item, so the first item starts
    * at (gapH, gapV).
    */
   int itemWidth, itemHeight, gapV = 0, gapH = 0;
   private int labelWidth;
   /**
    * Stays -1 until the first setItems; paintItem's switch sends any mode other than large icons
    * and tiles to its default branch.
    */
   private int viewMode = -1;
   /**
    * Passed to every icon lookup to choose between large and small images.
    */
   private boolean largeIcons = true;
   /**
    * A one-pixel line whose dash array has a single element, so dashes and gaps alternate one unit
    * each, giving the dotted focus border.
    */
   private final Stroke selectionStroke =
           new BasicStroke(
                   1.0f,
                   BasicStroke.CAP_BUTT,
                   BasicStroke.JOIN_BEVEL,
                   0.0f,
                   new float[]{1.0f},
                   0.0f);

   private final Font normalFont;
   private final Font boldFont;

   private final Skin skin;
   private final BaseAPI api;
   private final ViewIconsPanel panel;
   private Vector items;
   private final IND resources;
   private FileTypeList fileTypeList;
   /**
    * One editor shared by all items; paintItem moves, sizes and shows it over whichever item
    * reports isEditing.
    */
   private InstanceTextField nameEditor;


   public ItemRenderer(Skin skin, BaseAPI api, ViewIconsPanel panel, Vector items, InstanceTable files,
                       IND skinStrings, InstanceTextField nameEditor) {
      this.skin = skin;
      this.api = api;
      this.panel = panel;
      this.items = items;
      this.resources = skinStrings;
      // The file-type list comes from the panel, not a parameter, and serves both icon and mask
      // lookups.
      this.fileTypeList = panel.fileTypeList;
      this.nameEditor = nameEditor;

      focusColor = skin.getFocusColor();
      focusedBorderColor = resources.getColorRGB("COLOR_ITEM_BORDER_FOCUSED");
      grayLabelColor = resources.getColorRGB("COLOR_ITEM_LABEL_GRAY");

      largeItemWidth = resources.getIntConstant("ITEM_WIDTH_LARGE");
      largeItemHeight = resources.getIntConstant("ITEM_HEIGHT_LARGE");
      largeGapV = resources.getIntConstant("ITEM_GAP_V_LARGE");
      largeGapH = resources.getIntConstant("ITEM_GAP_H_LARGE");
      largeLabelWidth = resources.getIntConstant("ITEM_LEBEL_WIDTH_LARGE");

      smallItemWidth = resources.getIntConstant("ITEM_WIDTH_SMALL");
      smallItemHeight = resources.getIntConstant("ITEM_HEIGHT_SMALL");
      smallGapV = resources.getIntConstant("ITEM_GAP_V_SMALL");
      smallGapH = resources.getIntConstant("ITEM_GAP_H_SMALL");
      smallLabelWidth = resources.getIntConstant("ITEM_LEBEL_WIDTH_SMALL");

      listItemWidth = resources.getIntConstant("ITEM_WIDTH_LIST");
      listItemHeight = resources.getIntConstant("ITEM_HEIGHT_LIST");
      listGapV = resources.getIntConstant("ITEM_GAP_V_LIST");
      listGapH = resources.getIntConstant("ITEM_GAP_H_LIST");
      listLabelWidth = resources.getIntConstant("ITEM_LEBEL_WIDTH_LIST");

      tileItemWidth = resources.getIntConstant("ITEM_WIDTH_TILES");
      tileItemHeight = resources.getIntConstant("ITEM_HEIGHT_TILES");
      tileGapV = resources.getIntConstant("ITEM_GAP_V_TILES");
      tileGapH = resources.getIntConstant("ITEM_GAP_H_TILES");
      tileLabelWidth = resources.getIntConstant("ITEM_LEBEL_WIDTH_TILES");

      files.getFont();
      normalFont = files.getFont();
      // Same family and size in bold, used for items that report isDownloading.
      boldFont = new Font(normalFont.getName(), Font.BOLD, normalFont.getSize());

      // Selection and text colors are taken from the table once, at construction.
      selectionBackground = files.getSelectionBackground();
      selectionForeground = files.getSelectionForeground();
      foreground = files.getForeground();
   }

   // mode: 0 large icons, 1 small icons, 2 and 3 list sizes, 4 tiles
   public final void setItems(Vector items, int mode) {
      this.items = items;
      this.viewMode = mode;
      // VIEW_LIST and VIEW_DETAILS share the list geometry. A mode that matches no case still
      // updates viewMode but leaves the previous geometry and largeIcons in place.
      switch (mode) {
         case ViewFiles.VIEW_ICONS_LARGE:
            itemWidth = largeItemWidth;
            itemHeight = largeItemHeight;
            gapV = largeGapV;
            gapH = largeGapH;
            labelWidth = largeLabelWidth;
            largeIcons = true;
            return;
         case ViewFiles.VIEW_ICONS_SMALL:
            itemWidth = smallItemWidth;
            itemHeight = smallItemHeight;
            gapV = smallGapV;
            gapH = smallGapH;
            labelWidth = smallLabelWidth;
            largeIcons = false;
            return;
         case ViewFiles.VIEW_LIST:
            itemWidth = listItemWidth;
            itemHeight = listItemHeight;
            gapV = listGapV;
            gapH = listGapH;
            labelWidth = listLabelWidth;
            largeIcons = false;
            return;
         case ViewFiles.VIEW_DETAILS:
            itemWidth = listItemWidth;
            itemHeight = listItemHeight;
            gapV = listGapV;
            gapH = listGapH;
            labelWidth = listLabelWidth;
            largeIcons = false;
            return;
         case ViewFiles.VIEW_TILES:
            itemWidth = tileItemWidth;
            itemHeight = tileItemHeight;
            gapV = tileGapV;
            gapH = tileGapH;
            labelWidth = tileLabelWidth;
            largeIcons = true;
            return;
      }
   }

   public final boolean isRowOutOfView(int row) {
      Rectangle viewRect = panel.getParent().getBounds();
      // y is the top of the row. Example: itemHeight 70, gapV 10 and row 3 give 3 * 80 + 10 = 250,
      // so a parent 240 tall reports the row as out of view.
      int y = row * (itemHeight + gapV) + gapV;
      if (viewRect.height < y)
         return true;
      return false;
   }


   public final int getColumnCount(int available) {
      // The list view always stacks items in one column, whatever the width.
      if (this.viewMode == ViewFiles.VIEW_LIST)
         return 1;
      Rectangle viewRect = panel.getParent().getBounds();
      int itemWidthWithGap = itemWidth + gapH;
      // available is width held back on top of the leading gap. Example: width 500, gapH 10,
      // itemWidth 90 and available 0 give (500 - 10) / 100 = 4 columns.
      int horizontalItemCount = (viewRect.width - gapH - available) / itemWidthWithGap;
      // A view narrower than one item gives 0; raising it to 1 keeps the division in
      // getItemPosition defined.
      if (horizontalItemCount == 0)
         horizontalItemCount = 1;
      return horizontalItemCount;
   }

   public final Point getItemPosition(int index) {
      int horizontalItemCount = getColumnCount(0);

      int itemWidthWithGap = itemWidth + gapH;
      int itemHeightWithGap = itemHeight + gapV;

      // Row-major order. Example: with 4 columns, index 9 is row 2, column 1, so x = 1 *
      // (itemWidth + gapH) + gapH.
      int rowIndex = index / horizontalItemCount;
      int columnIndex = index - rowIndex * horizontalItemCount;

      int itemX = columnIndex * itemWidthWithGap + gapH;
      int itemY = rowIndex * itemHeightWithGap + gapV;

      return new Point(itemX, itemY);
   }

   public final int getItemIndexAt(Point point) {

      // Linear scan using the same positions as painting. A point in the gaps matches no rectangle
      // and yields -1, and the first item that contains the point wins.
      for (int i = 0; i < items.size(); i++) {

         Point itemPos = getItemPosition(i);
         Rectangle itemRect = new Rectangle(itemPos.x, itemPos.y, itemWidth, itemHeight);

         if (itemRect.contains(point))
            return i;
      }

      return -1;
   }

   private static boolean isTextWider(Graphics g, String text, int labelWidth, Font font) {
      FontMetrics metrics = g.getFontMetrics(font);
      Rectangle2D rect = metrics.getStringBounds(text, g);
      // The measured width is truncated to int before comparing, so text wider by under a pixel
      // counts as fitting.
      if (labelWidth < (int) rect.getWidth())
         return true;
      else
         return false;
   }

   public final void paintRollover(Graphics g) {
      int index = panel.getRolloverItem();
      // -1 means no item is under the mouse.
      if (index == -1)
         return;

      Color prevColor = g.getColor();

      Point pos = getItemPosition(index);

      g.setColor(resources.COLOR_ITEM_ROLLOVER);
      g.fillRoundRect(pos.x, pos.y, itemWidth, itemHeight, 2, 2);
      g.setColor(resources.COLOR_ITEM_ROLLOVER_BORDER);
      g.drawRoundRect(pos.x, pos.y, itemWidth, itemHeight, 2, 2);

      g.setColor(prevColor);
   }

   // align: 2 centers the text, 1 draws it left-aligned
   private static void drawFittedText(Graphics g, String text, int x, int y, int labelWidth, int align,
                                      boolean dots, Color color, Font font) {
      // Null text draws nothing and leaves the color untouched.
      if (text == null) {
         return;
      }

      FontMetrics metrics = g.getFontMetrics(font);

      Rectangle2D rect = metrics.getStringBounds("...", g);
      Rectangle2D rect0 = metrics.getStringBounds(text, g);

      // Room reserved for the ellipsis plus a 3-pixel margin when truncating.
      int width = (int) rect.getWidth() + 3;
      int width0 = 0;

      String text0 = text;

      Color prevColor = g.getColor();
      g.setColor(color);

      if (dots) {
         text0 = "";
         // Grows the prefix one character at a time and cuts before the first character whose
         // prefix plus the reserve exceeds labelWidth, then appends "...". Example: labelWidth 60
         // with a reserve of 12 keeps the longest prefix no wider than 48 pixels. If no prefix
         // overflows, the whole text is drawn.
         for (int i = 0; i < text.length(); i++) {
            text0 = text0 + text.substring(i, i + 1);
            rect0 = metrics.getStringBounds(text0, g);
            width0 = (int) rect0.getWidth();
            if ((width0 + width) > labelWidth) {
               text0 = text.substring(0, i) + "...";
               break;
            }
         }
      }

      // Centering uses rect0, the width last measured, which is the whole text when dots is false.
      // An align other than 1 or 2 draws nothing. Widths are measured with font, but drawString
      // uses g's current font, so the caller must set it first.
      if (align == 2)
         g.drawString(text0, x + (int) Math.ceil((labelWidth - rect0.getWidth()) / 2), y);
      else if (align == 1)
         g.drawString(text0, x, y);

      g.setColor(prevColor);
   }

   public final void paintItem(Graphics g, int index, boolean focused) {
      Skin.prepareGraphics(g);

      // index must be valid for the Vector passed to setItems, and the cast expects each element
      // to be a FolderVirtual.
      FolderVirtual item = (FolderVirtual) items.get(index);
      Point itemPos = getItemPosition(index);

      boolean selected;
      // && binds tighter than ||, so an item counts as selected when exactly one of the plain and
      // CTRL flags is set, or when the SHIFT flag is set.
      if ((selected = item.isSelected() && !item.isSelectedCTRL() || (!item.isSelected() && item.isSelectedCTRL()) || item.isSelectedSHIFT())) {
         Color prevColor = g.getColor();
         g.setColor(selectionBackground);
         g.fillRoundRect(itemPos.x, itemPos.y, itemWidth, itemHeight, 2, 2);

         // Without panel focus, the border keeps the selection background color and blends into
         // the fill.
         if (focused)
            g.setColor(focusColor);
         g.drawRoundRect(itemPos.x, itemPos.y, itemWidth, itemHeight, 2, 2);

         g.setColor(prevColor);
      }

      // The dotted border appears only on the focused item, and only while the panel has focus.
      if (item.isFocused() && focused) {
         Graphics2D g2 = (Graphics2D) g;
         Color prevColor = g.getColor();
         Stroke prevStroke = g2.getStroke();
         g.setColor(focusedBorderColor);
         g2.setStroke(selectionStroke);
         g2.drawRoundRect(itemPos.x, itemPos.y, itemWidth, itemHeight, 0, 0);
         g2.setStroke(prevStroke);
         g.setColor(prevColor);
      }

      // Backgrounds are drawn first; items lying wholly above or below the clip then skip the icon
      // and text work. Only the vertical extent is checked.
      Rectangle visibleRect = g.getClipBounds();
      if (itemPos.y + itemHeight < visibleRect.y ||
              itemPos.y >= visibleRect.y + visibleRect.height) {
         return;
      }


      ImageIcon icon = null;
      // The file-type list is tried first. Only when it has no icon does the platform icon API
      // pick one by item kind, with true for folder-like items and false for files.
      icon = fileTypeList.getImage(item, largeIcons);
      if (icon == null) {
         // Back, search and removed folders pass an empty name instead of a path.
         if (item.isBackFolder() || item.isSearchFolder() || item.isRemovedFolder()) {
            icon = api.getIconAPI().getFileIcon("", largeIcons, true);
         } else if (item.isFolder()) {
            final String name = FileSupport.normalize(item.getPathSystem());
            icon = api.getIconAPI().getFileIcon(name, largeIcons, true);
         } else if (item.isRemovedFile()) {
            icon = api.getIconAPI().getFileIcon("", largeIcons, false);
         } else {
            // Only the file branch collapses double slashes in the path before normalizing.
            final String name = FileSupport.normalize(item.getPathSystem().replace("//", "/"));
            icon = api.getIconAPI().getFileIcon(name, largeIcons, false);
         }
      }

      ImageIcon maskIcon = fileTypeList.getMaskIcon(item);

      final String text0 = item.getVirtualName();
      final int iconWidth = icon.getIconWidth();
      final int iconHeight = icon.getIconHeight();

      boolean dots;

      Color prevColor = g.getColor();
      // Selected items draw their name in the selection foreground, and downloading items use
      // bold. The font is set on g here because drawFittedText draws with g's font.
      Color color = foreground;
      Font font = normalFont;
      if (selected)
         color = selectionForeground;
      if (item.isDownloading())
         font = boldFont;
      g.setFont(font);

      switch (viewMode) {
         case ViewFiles.VIEW_ICONS_LARGE:
            // Centers the icon horizontally, 3 pixels below the item top. Example: itemWidth 80
            // and a 32-pixel icon give an offset of 24. The 10 by 10 mask sits near the icon's
            // bottom-left corner.
            int x = (itemWidth - iconWidth) / 2;
            g.drawImage(icon.getImage(), itemPos.x + x, itemPos.y + 3, iconWidth, iconHeight, null);
            if (maskIcon != null) {
               g.drawImage(maskIcon.getImage(), itemPos.x + x, itemPos.y + iconHeight - 7, 10, 10, null);
            }
            // The editor is a 20-pixel strip along the item's bottom. Text is filled and selected
            // only when the editor first appears, so repaints keep what was typed. The editor is
            // painted into g through a temporary translate, which is undone right after.
            if (item.isEditing()) {
               nameEditor.setLocation(itemPos.x + 1, itemPos.y + itemHeight - 20);
               nameEditor.setSize(itemWidth - 1, 20);
               if (!nameEditor.isVisible()) {
                  nameEditor.setText(text0);
                  nameEditor.selectAll();
               }
               nameEditor.setVisible(true);
               nameEditor.requestFocusInWindow();

               g.translate(itemPos.x + 1, itemPos.y + itemHeight - 20);
               nameEditor.paint(g);
               g.translate(-(itemPos.x + 1), -(itemPos.y + itemHeight - 20));
            } else {
               dots = isTextWider(g, text0, labelWidth, font);
               // The name is centered over itemWidth - 3, starting 2 pixels left of the item, with
               // its baseline 3 pixels above the bottom. Whether to truncate is decided against
               // labelWidth.
               drawFittedText(g, text0, itemPos.x - 2, itemPos.y + itemHeight - 3, itemWidth - 3, 2, dots, color, font);
            }
            break;
         case ViewFiles.VIEW_TILES:
            // Tiles center the icon vertically, 5 pixels from the left edge; the text column
            // starts 10 pixels right of the icon.
            int y = (itemHeight - iconHeight) / 2;
            g.drawImage(icon.getImage(), itemPos.x + 5, itemPos.y + y, iconWidth, iconHeight, null);
            if (maskIcon != null) {
               g.drawImage(maskIcon.getImage(), itemPos.x + 5, itemPos.y + y + iconHeight - 10, 10, 10, null);
            }
            FontMetrics metrics = g.getFontMetrics(font);
            int height = metrics.getHeight();

            if (item.isEditing()) {
               y = (itemHeight - height) / 2 - 1;
               nameEditor.setLocation(itemPos.x + iconWidth + 10, itemPos.y + y);
               nameEditor.setSize(labelWidth - 5, 20);
               if (!nameEditor.isVisible()) {
                  nameEditor.setText(text0);
                  nameEditor.selectAll();
               }
               nameEditor.setVisible(true);
               nameEditor.requestFocusInWindow();

               g.translate(itemPos.x + iconWidth + 10, itemPos.y + y);
               nameEditor.paint(g);
               g.translate(-(itemPos.x + iconWidth + 10), -(itemPos.y + y));
            } else if (item.isFile() || item.isRemovedFile()) {
               // Files show name, extension and size as three lines centered as a block. Example:
               // itemHeight 60 and line height 15 give y = 7 - 1 = 6, with baselines at 21, 36 and
               // 51.
               y = (itemHeight - height * 3) / 2 - 1;

               String size = Toolbox.bytesToDisplay(item.getFileSize(), resources.sB, resources.sKB, resources.sMB);
               String type = FileSupport.getFileExtension(text0);
               dots = isTextWider(g, text0, labelWidth, font);

               drawFittedText(g, text0, itemPos.x + iconWidth + 10, itemPos.y + y + height, labelWidth, 1, dots, color, font);
               drawFittedText(g, type, itemPos.x + iconWidth + 10, itemPos.y + y + height * 2, labelWidth, 1, false, grayLabelColor, font);
               drawFittedText(g, size, itemPos.x + iconWidth + 10, itemPos.y + y + height * 3, labelWidth, 1, false, grayLabelColor, font);
            } else if (item.isFolder() || item.isRemovedFolder()) {
               // Folders show two lines: the name, then the folder label from the panel's strings.
               y = (itemHeight - height * 2) / 2;
               dots = isTextWider(g, text0, labelWidth, font);

               drawFittedText(g, text0, itemPos.x + iconWidth + 10, itemPos.y + y + height, labelWidth, 1, dots, color, font);
               drawFittedText(g, panel.iND.IDS_FTP_FILE_FOLDER, itemPos.x + iconWidth + 10, itemPos.y + y + height * 2, labelWidth, 1, false, grayLabelColor, font);
            } else if (item.isBackFolder()) {
               // Back and search folders draw only the name, untruncated, on the second line's
               // baseline.
               y = (itemHeight - height * 2) / 2;
               drawFittedText(g, text0, itemPos.x + iconWidth + 10, itemPos.y + y + height * 2, labelWidth, 1, false, color, font);
            } else if (item.isSearchFolder()) {
               y = (itemHeight - height * 2) / 2;
               drawFittedText(g, text0, itemPos.x + iconWidth + 10, itemPos.y + y + height * 2, labelWidth, 1, false, color, font);
            }
            break;
         default:
            // Small icons, list and details place the icon 5 pixels from the left and 3 from the
            // top, with the name to its right.
            g.drawImage(icon.getImage(), itemPos.x + 5, itemPos.y + 3, iconWidth, iconHeight, null);
            if (maskIcon != null) {
               g.drawImage(maskIcon.getImage(), itemPos.x + 5, itemPos.y + 3 + iconHeight - 10, 10, 10, null);
            }
            // delta trims the label beside the icon: 10 with small icons, 20 otherwise. Example:
            // labelWidth 200 and a 16-pixel icon in list mode leave 164 pixels.
            int delta = 20;
            if (viewMode == ViewFiles.VIEW_ICONS_SMALL)
               delta = 10;
            if (item.isEditing()) {
               // The editor starts 11 pixels right of the icon at the item's top, and is
               // labelWidth - iconWidth - 23 wide, or labelWidth - iconWidth - 13 with small
               // icons.
               int shift = iconWidth + 23;
               if (viewMode == ViewFiles.VIEW_ICONS_SMALL)
                  shift = iconWidth + 13;
               nameEditor.setLocation(itemPos.x + iconWidth + 11, itemPos.y + 1);
               nameEditor.setSize(labelWidth - shift, 20);
               if (!nameEditor.isVisible()) {
                  nameEditor.setText(text0);
                  nameEditor.selectAll();
               }
               nameEditor.setVisible(true);
               nameEditor.requestFocusInWindow();

               g.translate(itemPos.x + iconWidth + 11, itemPos.y + 1);
               nameEditor.paint(g);
               g.translate(-(itemPos.x + iconWidth + 11), -(itemPos.y + 1));
            } else {
               dots = isTextWider(g, text0, labelWidth - iconWidth - delta, font);
               drawFittedText(g, text0, itemPos.x + iconWidth + 11, itemPos.y + itemHeight - 6,
                       labelWidth - iconWidth - delta, 1, dots, color, font);
            }
      }

      // Only the color is restored; the font set above stays on g.
      g.setColor(prevColor);
      return;
   }
}
