package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinWindow;

import java.awt.Container;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

import qnext.external.services.common.gui.skin.error.SkinBuildException;
import qnext.services.api.SkinAPI;

/**
 * A skinned view of a service: the skin window of id getSkinId() (a window of the skin extension
 * getResourcePath() + "/" + getLayoutFile(), loaded into the skin when it lacks the window) built
 * either into the container of its host (build, skin type TYPE_PANEL) or as a dialog of its own
 * (createComponent, build with another skin type). Once the window exists the view looks up its
 * components (initialize: initComponents, then onInit), whose names its binding gives.
 * <p/>
 * The view keeps properties; updateView shows them on the window through the skin's state
 * actions "[skin id].[property]=[value]" (for example "PLPHT.ViewerMode=Slideshow") and lays
 * the window out again.
 */
public abstract class SkinnedView extends ViewSkin implements SkinView
{
	/** The window is built as a dialog of its own. */
	public static final int TYPE_DIALOG = 1;

	/** The window is built into the container of the view's host. */
	public static final int TYPE_PANEL = 2;

	/** Keeps the component names of several views built into one frame apart. */
	private static int clientCounter = 100;

	private final FrameHelper frameHelper = new FrameHelper(this);
	private final Hashtable properties = new Hashtable();
	private int skinType = TYPE_DIALOG;
	private SkinHost host;
	private SkinWindow window;
	private SkinFrame frame;
	private SkinLayout layoutHelper;

	/**
	 * Builds the skin dialogs of a view (createComponent) and stands for the view where a
	 * SkinContainer is asked for: its window is the view's, its skin API and parent frame are the
	 * view's unless set.
	 */
	public static class FrameHelper extends SkinContainer
	{
		private final SkinnedView owner;

		FrameHelper(SkinnedView owner)
		{
			this.owner = owner;
		}

		public SkinnedView getOwner()
		{
			return owner;
		}

		/**
		 * The frame the dialogs of the view open over.
		 */
		public void setFrame(JFrame frame)
		{
			getSkinSettings().setParentFrame(frame);
		}

		public SkinAPI getSkinApi()
		{
			SkinAPI api = getSkinSettings().getSkinApi();
			return (null != api) ? api : owner.getSkinApi();
		}

		public String getWindowId()
		{
			return owner.getSkinId();
		}

		/**
		 * A dialog was built on the view's window: the view takes its components from it.
		 */
		protected void bindComponents()
		{
			SkinnedDialog dialog = getDialog();
			owner.attachWindow(dialog.getSkinContentPane(), dialog);
		}
	}

	/**
	 * The names of the view's components.
	 */
	public abstract SkinBinding getSkinBinding();

	/**
	 * The id of the view's skin window: the key prefix of its binding without its closing dot
	 * ("PLPHTSLSH." gives "PLPHTSLSH"); null for a view without binding.
	 */
	public String getSkinId()
	{
		SkinBinding binding = getSkinBinding();
		if (null == binding)
			return null;
		String prefix = binding.getKeyPrefix();
		return prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix;
	}

	/**
	 * The class path folder of the view's skin extension and its images: the folder of the view's
	 * package.
	 */
	public String getResourcePath()
	{
		return getClass().getPackage().getName().replace('.', '/');
	}

	/**
	 * The file of the view's skin extension in its resource folder: the skin id + ".xml".
	 */
	public String getLayoutFile()
	{
		return getSkinId() + ".xml";
	}

	/**
	 * The skin API and resources the view is built with.
	 */
	public SkinContainer.Settings getSkinSetup()
	{
		return frameHelper.getSkinSettings();
	}

	public SkinAPI getSkinApi()
	{
		return (null != skinApi) ? skinApi : frameHelper.getSkinSettings().getSkinApi();
	}

	/**
	 * The frame of the view's window once it is built, else the plug-in's panel window.
	 */
	public SkinFrame getSkinFrame()
	{
		return (null != frame) ? frame : super.getSkinFrame();
	}

	public FrameHelper getFrameHelper()
	{
		return frameHelper;
	}

	/**
	 * The panel of the view: its skin window once built.
	 */
	public JComponent getPanel()
	{
		return window;
	}

	public SkinLayout getLayoutHelper()
	{
		if (null == layoutHelper)
			layoutHelper = new SkinLayout(this);
		return layoutHelper;
	}

	/**
	 * The object that takes the actions of the view; null for a view whose actions go to its
	 * host's callback only.
	 */
	public SkinActionHandler getPresenter()
	{
		return null;
	}

	/**
	 * The actions object that the callback of the view's host sends the actions of the view's
	 * components to (see SkinQueryHandler.setActions); null without such a callback.
	 */
	public Object getActions()
	{
		ApplicationCallback callback = (null == host) ? null : host.getCallback();
		return (callback instanceof SkinQueryHandler) ? ((SkinQueryHandler) callback).getActions() : null;
	}

	/**
	 * Whether the view's window is built.
	 */
	public boolean isReady()
	{
		return null != window;
	}

	/**
	 * The button whose state follows the photos shown (besides previous, next and delete); null
	 * where the view has none.
	 */
	public AbstractButton getExtraButton()
	{
		return null;
	}

	/**
	 * The button that opens the view's size menu; null where the view has none.
	 */
	public AbstractButton getPopupButton()
	{
		return null;
	}

	/**
	 * The font of the view's texts.
	 */
	public static Font getFont()
	{
		return getDefaultAttributes().getFont();
	}

	/**
	 * TYPE_PANEL builds the view into its host's container, TYPE_DIALOG as a dialog.
	 */
	public void setSkinType(int skinType)
	{
		this.skinType = skinType;
	}

	/**
	 * Makes the host the view is built in; the skin API, callback and container are attached to
	 * it before build.
	 */
	public SkinHost createSkinHost()
	{
		host = new SkinHost(this);
		return host;
	}

	/**
	 * Makes sure the skin has the view's window: loads the view's skin extension when it lacks it.
	 * Returns whether the skin has the window.
	 */
	protected boolean loadSkin()
	{
		SkinAPI api = getSkinApi();
		String id = getSkinId();
		if (null == api || null == id)
			return false;
		if (api.getUtility().frameExists(id))
			return true;
		String path = getResourcePath();
		if (null == api.loadSkinExtension(this, path + "/" + getLayoutFile(), path))
			return false;
		return api.getUtility().frameExists(id);
	}

	/**
	 * Builds the view's window as its skin type says (see createSkinHost), then sets it up.
	 */
	public void build() throws SkinBuildException
	{
		if (null == host || null == host.getSkinApi())
			throw new SkinBuildException("No skin API for view " + getClass().getName());
		skinApi = host.getSkinApi();
		if (!loadSkin())
			throw new SkinBuildException("No skin window " + getSkinId());
		if (TYPE_PANEL != skinType)
		{
			if (null == createComponent(SkinnedDialog.class))
				throw new SkinBuildException("Skin window " + getSkinId() + " not built");
			return;
		}
		Container container = host.getContainer();
		if (null == container)
			throw new SkinBuildException("No container for skin window " + getSkinId());
		SkinFrame parent = SkinWindow.getSkinFrame(container);
		SkinWindow built;
		try
		{
			built = skinApi.getUtility().addChildTemplate(parent, host.getCallback(), getSkinId(), container, clientCounter++);
		}
		catch (IllegalArgumentException e)
		{
			throw new SkinBuildException(e.getMessage());
		}
		attachWindow(built, (null != parent) ? parent : built);
	}

	/**
	 * Builds a dialog of the class given (a SkinnedDialog taking a SkinContainer) on the view's
	 * window; the view then takes its components from the dialog. Null when it cannot be built.
	 */
	public Object createComponent(Class dialogClass)
	{
		if (!loadSkin())
			return null;
		return frameHelper.create(dialogClass);
	}

	/**
	 * The window was built: the view looks up its components and shows its properties.
	 */
	void attachWindow(SkinWindow window, SkinFrame frame)
	{
		this.window = window;
		this.frame = frame;
		initialize();
		updateView();
	}

	/**
	 * Sets the view up once its window exists: initComponents, then onInit.
	 */
	protected void initialize()
	{
		initComponents();
		onInit();
	}

	/**
	 * Looks up the components of the view; subclasses find theirs after this has laid the window
	 * out.
	 */
	protected void initComponents()
	{
		getLayoutHelper().layoutView();
	}

	/**
	 * Called once the components are found; subclasses finish their set-up here.
	 */
	protected void onInit()
	{
	}

	/**
	 * The component of that name in the view's window (or in the window of its frame before it
	 * has one), or null.
	 */
	protected InstanceQuery findComponent(String name)
	{
		SkinWindow w = window;
		if (null == w && null != getSkinFrame())
			w = getSkinFrame().getSkinContentPane();
		return (null == w) ? null : w.findComponent(name);
	}

	/**
	 * Sets a property; returns whether its value changed. A null value removes it.
	 */
	public boolean updateProperty(String key, String value)
	{
		Object old = (null == value) ? properties.remove(key) : properties.put(key, value);
		return (null == old) ? (null != value) : !old.equals(value);
	}

	/**
	 * Runs the state action of each property on the view's window and lays it out again.
	 */
	public void updateView()
	{
		if (null == window || null == getSkinApi())
			return;
		String id = getSkinId();
		for (Enumeration e = properties.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			getSkinApi().getSkin().performStateAction(window, id + "." + key + "=" + properties.get(key));
		}
		getLayoutHelper().layoutView();
	}

	/**
	 * Whether the view's window is built and shown.
	 */
	public boolean isActive()
	{
		return null != window && window.isShowing();
	}

	/**
	 * Takes the view's window down: disposes its dialog, or takes it out of its host's container.
	 */
	public void destroy()
	{
		SkinnedDialog dialog = frameHelper.getDialog();
		if (null != dialog)
			dialog.destroy();
		else if (null != window && null != getSkinApi())
			getSkinApi().getUtility().removeChildTemplate(frame, window);
		window = null;
		frame = null;
	}
}
