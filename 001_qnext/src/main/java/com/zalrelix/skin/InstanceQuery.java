package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * A component that a skin window built from its description: what it was built from and where
 * it sits.
 */
public interface InstanceQuery {

   ComponentTemplate getComponentTemplate();

   FrameComponent getFrameComponent();

   /**
    * The component that stands in the parent: the component itself, or the scroll pane that the
    * skin wrapped it in.
    */
   JComponent getBaseComponent();

   ComponentBounds getComponentBounds();

   SkinFrame getSkinFrame();

   String getName();

}
