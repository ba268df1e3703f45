package qnext.external.services.sphoto.slideshow;

import com.zalrelix.skin.FrameBorder;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinBorder;

import java.util.HashMap;
import java.util.Map;

import javax.swing.border.Border;

import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.develop.debug.DebugLog;

/**
 * Borders for the thumbnail skin components.
 *
 */
public class ThumbnailBorders {
    // Static field keys used to load the appropriate border keys from the
    // skins resource file
    protected static final String NORMAL_BORDER_KEY="Border.Thumbnail.Image";
    /**
     * A skin key that is missing from the skin falls back to one of these two keys in putBorder.
     */
    protected static final String SELECTED_BORDER_KEY="Border.Thumbnail.Image.Selected";
    
    
    // ----- ID constants -----
    /** Image plain border key */
    public static final String IMAGE_PLAIN="IN"; // IN = Image Normal
    /** Image selected border key */
    public static final String IMAGE_SELECTED="IS"; // IS = Image Selected
    /** Alternate image border key */
    public static final String IMAGE_ALT="INS"; // INS = Image Normal Selected
    /** Alternate image selected border key */
    public static final String IMAGE_SELECTED_ALT="ISS"; // ISS = Image Selected Selected
    
    /** Virtual image plain border key */
    public static final String VIRTUAL_PLAIN="VN"; // VN = Virtual Normal
    /** Virtual image selected border key */
    public static final String VIRTUAL_SELECTED="VS"; // VS = Virtual Selected
    /** Alternate virtual image plain border key */    
    public static final String VIRTUAL_ALT="VNS"; // VNS = Virtual Normal Selected
    /** Alternate virtual image selected border key */    
    public static final String VIRTUAL_SELECTED_ALT="VSS"; // VSS = Virtual Selected Selected    
    
    // ----- end ID consts -----
    
    
    private final Map borders = new HashMap(8);
    /**
     * Only four of the eight ids are loaded by the public constructor. The ALT ids are resolved
     * through the fallback in getBorderByKey.
     */
    private final Skin skin;
    
    // Default border keys
    private static final String [][] DEFAULT_BORDER_KEYS={
        // the first sub-element in the 2 length string array is the border id
        // the second is the border key
        // (NOTE) The ALT keys fall back to the IMAGE_PLAIN and IMAGE_SELECTED keys
        {IMAGE_PLAIN,   NORMAL_BORDER_KEY},  // normal block
        {IMAGE_SELECTED,SELECTED_BORDER_KEY},
        
        {VIRTUAL_PLAIN,   NORMAL_BORDER_KEY},  // normal block
        {VIRTUAL_SELECTED,SELECTED_BORDER_KEY}
    };
    
    /**
     * Creates a new ThumbnailBorders instance from a specified skin
     */
    public ThumbnailBorders(final Skin skin){
        this(skin, DEFAULT_BORDER_KEYS);
    }
    
    /** Protected constructor used for sub-classing */
    protected ThumbnailBorders(final Skin skin, final String [][] keys){
        this.skin = skin;
    
        // Each row is {id, skin border key}, so every row needs at least two entries.
        for (int i = 0; i < keys.length; i++) {
            putBorder(keys[i][0], keys[i][1]);
        }
    }
    
    /**
     * Used to add a border from the skin to the border map.
     * If the given key does not exist in the skin, the normal
     * or selected image border is loaded as default
     */
    protected void putBorder(final String id, final String borderKey){
        FrameBorder borderDef = SkinHelper.getFrameBorder(skin, borderKey);
        
        // A missing skin border is replaced by the selected or normal skin border, depending on
        // whether the id is a selected id.
        if (null==borderDef){
            // The border does not exist, get from defaults
            borderDef = SkinHelper.getFrameBorder(skin, 
                (isSelectedKey(id) ? SELECTED_BORDER_KEY : NORMAL_BORDER_KEY));
        }
        
        final SkinBorder border = new SkinBorder(borderDef);
        
        borders.put(id, border);
    }
    
    /** Checks if the given id corresponds to a selected border */
    protected final boolean isSelectedKey(final String id){
        // The selected ids are IS, ISS, VS and VSS. All other ids count as unselected.
        return IMAGE_SELECTED.equals(id)
            || IMAGE_SELECTED_ALT.equals(id)
            || VIRTUAL_SELECTED.equals(id)
            || VIRTUAL_SELECTED_ALT.equals(id);        
    }
    
    /** Gets a border by id */
    public Border getBorderByKey(final String id){
        Border border = (Border)borders.get(id);
        
        // An id missing from the map is looked up again as IMAGE_SELECTED if it is a selected id, and
        // as IMAGE_PLAIN otherwise. For example, VNS is not loaded by default and is
        // unselected, so it gets the IMAGE_PLAIN border.
        if (null==border){
            // the border does not exist, fall back to one of the
            // image borders
            final String normalKey = (isSelectedKey(id) ? IMAGE_SELECTED : IMAGE_PLAIN);
            border = getBorderByKey(normalKey);
        
            if (null==border){
                // Error retrieving the fallback border
                DebugLog.log("Cannot get border: "+normalKey, DebugLog.LogLevel.DEFAULT, false);
            }
        }
        
        return border;
    }
    
    /**
     * Helper method to get a correct {@link Border} object from the 
     * &lt;tt&gt;ThumbnailBorders&lt;/tt&gt; object
     * 
     * @param selected  if the view's item is selected
     * @param alt       if the view is an alternate view mode
     * @param virtual   if the view's item is "virtual"
     */
    public Border getBorder(final boolean selected, final boolean alt, final boolean virtual){
        return getBorderByKey(getBorderKey(selected, alt, virtual));
    }
    
    /**
     * Gets a key indicating the selected image IDs based on state.
     * 
     * @param selected  if the view's item is selected
     * @param alt       if the view is an alternate view mode
     * @param virtual   if the view's item is "virtual"
     */
    public static final String getBorderKey(final boolean selected,
                                    final boolean alt, final boolean virtual){
        // Maps the three flags to one of the eight ids. For example, selected, alt and virtual
        // give VSS, and three false flags give IN.
        final String key;
        
        if (false==virtual){
            if (selected){
                key = (alt ? ThumbnailBorders.IMAGE_SELECTED_ALT
                                    : ThumbnailBorders.IMAGE_SELECTED);
            }else {
                key = (alt ? ThumbnailBorders.IMAGE_ALT
                                    : ThumbnailBorders.IMAGE_PLAIN);
            }
        }else {
            if (selected){
                key = (alt ? ThumbnailBorders.VIRTUAL_SELECTED_ALT
                                     : ThumbnailBorders.VIRTUAL_SELECTED);
            }else {
                key = (alt ? ThumbnailBorders.VIRTUAL_ALT
                                    : ThumbnailBorders.VIRTUAL_PLAIN);
            }
        }
        
        return key;
    }
}
