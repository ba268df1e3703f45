/*
 * Gives ThumbnailBorders a table that maps thumbnail state codes to skin border config keys. Codes
 * whose second letter is S use the selected border key, and those with N use the plain thumbnail
 * key.
 */
package qnext.external.services.sphoto.thumbnail.view;

import com.zalrelix.skin.Skin;

import qnext.external.services.sphoto.slideshow.ThumbnailBorders;

public class ThumbnailBorderConfig extends ThumbnailBorders
{
   private static final String CONFIG_SUFFIX = ".Config";
   private static final String THUMBNAIL_BORDER_CONFIG = "Border.Thumbnail.Image.Config";
   private static final String SELECTED_BORDER_CONFIG  = "Border.Thumbnail.Image.Selected.Config";

   // state code -> skin border config key
   private final static String[][] CONFIG_TABLE = 
      {
       {"IN",  THUMBNAIL_BORDER_CONFIG },
       {"IS", SELECTED_BORDER_CONFIG },
       {"INS",  THUMBNAIL_BORDER_CONFIG },
       {"ISS", SELECTED_BORDER_CONFIG },
       {"VN",  THUMBNAIL_BORDER_CONFIG },
       {"VS", SELECTED_BORDER_CONFIG }
      };
   
   public ThumbnailBorderConfig( Skin skin )
   {
      // Passes the skin with the fixed six-row table; each row pairs a state code with its config
      // key.
      super(skin, CONFIG_TABLE);
   }
}
