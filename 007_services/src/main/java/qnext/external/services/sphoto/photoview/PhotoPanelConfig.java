/*
 * Abstract skin configuration holding separate resizeable width and height settings, with default
 * and minimum sizes as shared constants.
 */
package qnext.external.services.sphoto.photoview;

import java.awt.Dimension;

import qnext.external.services.common.gui.skin.ResizeableGuiConfiguration;
import qnext.external.services.common.gui.skin.SkinConfig;

public abstract class PhotoPanelConfig implements SkinConfig 
{
	public static final int DEFAULT_HEIGHT = 330;
	public static final int MIN_HEIGHT = 	 100;
	public static final Dimension DEFAULT_SIZE = new Dimension(300, 250);
	
	/**
	 * Each config starts with its own width and height settings; the setters store the given
	 * object itself.
	 */
	private ResizeableGuiConfiguration widthConfig = new ResizeableGuiConfiguration();
	
	private ResizeableGuiConfiguration heightConfig = new ResizeableGuiConfiguration();

	public PhotoPanelConfig()
	{
		return;
	}
	
	public ResizeableGuiConfiguration getWidthConfig() {
		return widthConfig;
	}

	public void setWidthConfig(ResizeableGuiConfiguration widthConfig) {
		this.widthConfig = widthConfig;
	}

	public ResizeableGuiConfiguration getHeightConfig() {
		return heightConfig;
	}

	public void setHeightConfig(ResizeableGuiConfiguration heightConfig) {
		this.heightConfig = heightConfig;
	}
	 
	/**
	 * Object.clone copies fields shallowly, so a clone shares the same width and height
	 * configuration objects with its source until a setter replaces one.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}	
}
