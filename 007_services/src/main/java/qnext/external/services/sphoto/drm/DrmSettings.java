/*
 * Builds the skin resource keys for the DRM dialog and keeps them in one shared instance. Each key
 * is the base class's key prefix followed by a fixed suffix for one control. The skin constants
 * come from the photo module instance, and the skin name is "DRM".
 */
package qnext.external.services.sphoto.drm;

import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.gui.config.base.SkinResourceKeys;
import qnext.external.services.sphoto.core.PhotoModule;

public class DrmSettings extends SkinResourceKeys
{
   public final String qualitySliderKey;
   public final String selectedQualityLabelKey;
   public final String selectedQualityDisabledKey;
   public final String watermarkTextFieldKey;
   public final String watermarkCheckBoxKey;
   public final String okButtonKey;
   /**
    * Created on the first getInstance call and reused after that.
    */
   private static DrmSettings instance;

   @Override
   protected ConstantsProvider getSkinSettings()
   {
      return PhotoModule.getInstance();
   }

   private DrmSettings()
   {
      // The keys are built once here, so they stay the same for the whole life of the single
      // instance.
      this.qualitySliderKey = this.getKeyPrefix() + "Slider.Quality";
      this.selectedQualityLabelKey = this.getKeyPrefix() + "Label.SelectedQuality";
      this.selectedQualityDisabledKey = this.getKeyPrefix() + "Label.SelectedQuality.Disabled";
      this.watermarkTextFieldKey = this.getKeyPrefix() + "TextField.WaterMark";
      this.watermarkCheckBoxKey = this.getKeyPrefix() + "CheckBox.WaterMark";
      this.okButtonKey = this.getKeyPrefix() + "Button.OK";
   }

   /**
    * Synchronized so that two threads making the first call at the same moment cannot create two
    * instances.
    */
   public static synchronized DrmSettings getInstance() {
      if (null==instance)
         instance = new DrmSettings();
      return instance;
   }

   @Override
   protected String getSkinName()
   {
      return "DRM";
   }

}
