package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.ApplicationCallback;

import java.awt.Container;

import qnext.services.api.SkinAPI;

/**
 * Where a skinned view is built: the skin API it is built with, the callback the actions of its
 * components go to and the container its panel is put in. The view makes its host, the part
 * attaches these to it, then the view is built into it.
 */
public class SkinHost
{
	private final ViewSkin skin;
	private SkinAPI skinApi;
	private ApplicationCallback callback;
	private Container container;

	public SkinHost(ViewSkin skin)
	{
		this.skin = skin;
	}

	/** The view built in this host. */
	public ViewSkin getSkin()
	{
		return skin;
	}

	/** The skin API the view is built with. */
	public void attach(SkinAPI skinApi)
	{
		this.skinApi = skinApi;
	}

	/** The callback that takes the actions of the view's components. */
	public void attach(ApplicationCallback callback)
	{
		this.callback = callback;
	}

	/** The container the view's panel is put in. */
	public void attach(Container container)
	{
		this.container = container;
	}

	public SkinAPI getSkinApi()
	{
		return skinApi;
	}

	public ApplicationCallback getCallback()
	{
		return callback;
	}

	public Container getContainer()
	{
		return container;
	}
}
