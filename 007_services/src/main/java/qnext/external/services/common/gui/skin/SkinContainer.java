package qnext.external.services.common.gui.skin;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.services.api.SkinAPI;

/**
 * What a skinned service dialog (SkinnedDialog) is built from: the skin API and parent window of its
 * settings, the id of the skin window that describes it, and the binding of that window's
 * components once the dialog is built.
 */
public abstract class SkinContainer
{
	/**
	 * The skin API, resources and parent windows that a dialog is built with.
	 */
	public static class Settings
	{
		private SkinAPI skinApi;
		private ResourceBundle bundle;
		private JFrame parentFrame;
		private JDialog parentDialog;

		public SkinAPI getSkinApi()
		{
			return skinApi;
		}

		public void setSkinApi(SkinAPI skinApi)
		{
			this.skinApi = skinApi;
		}

		public ResourceBundle getBundle()
		{
			return bundle;
		}

		public void setBundle(ResourceBundle bundle)
		{
			this.bundle = bundle;
		}

		public JFrame getParentFrame()
		{
			return parentFrame;
		}

		public void setParentFrame(JFrame parentFrame)
		{
			this.parentFrame = parentFrame;
		}

		public JDialog getParentDialog()
		{
			return parentDialog;
		}

		public void setParentDialog(JDialog parentDialog)
		{
			this.parentDialog = parentDialog;
		}
	}

	private final Settings settings = new Settings();
	private boolean heavyWeight;
	private SkinnedDialog dialog;

	public Settings getSkinSettings()
	{
		return settings;
	}

	public Settings getParentSettings()
	{
		return settings;
	}

	public SkinAPI getSkinApi()
	{
		return settings.getSkinApi();
	}

	public void setHeavyWeight(boolean heavyWeight)
	{
		this.heavyWeight = heavyWeight;
	}

	/**
	 * A heavy weight dialog is modal: it keeps the input until it is closed.
	 */
	public boolean isHeavyWeight()
	{
		return heavyWeight;
	}

	/**
	 * The window the dialogs open over: the parent dialog, else the parent frame, else the
	 * window of the skin API that owns the service's dialogs.
	 */
	public Component getParentWindow()
	{
		if (null != settings.getParentDialog())
			return settings.getParentDialog();
		if (null != settings.getParentFrame())
			return settings.getParentFrame();
		SkinAPI api = settings.getSkinApi();
		return (null == api) ? null : api.getFrame(1);
	}

	/**
	 * The dialog built on this container, or null before one is built.
	 */
	public SkinnedDialog getDialog()
	{
		return dialog;
	}

	/**
	 * Builds a dialog of the class given (a SkinnedDialog with a constructor taking the container)
	 * on this container and lets it set up its components. A dialog that cannot be built is
	 * logged and gives null.
	 */
	public Object create(Class dialogClass)
	{
		try
		{
			Constructor constructor = dialogClass.getConstructor(new Class[] {SkinContainer.class});
			SkinnedDialog created = (SkinnedDialog) constructor.newInstance(new Object[] {this});
			created.initComponents();
			return created;
		}
		catch (InvocationTargetException e)
		{
			DebugLog.logException(e.getCause(), LogLevel.ERROR);
		}
		catch (Exception e)
		{
			DebugLog.logException(e, LogLevel.ERROR);
		}
		return null;
	}

	/**
	 * The id of the skin window that describes the dialog.
	 */
	public abstract String getWindowId();

	/** The skin extension holding the windows of the service dialogs. */
	static final String DIALOGS = "qnext/external/services/common/gui/skin/dialogs.xml";

	/**
	 * Makes sure the skin has the dialog's window: when it has none of that id, the service
	 * dialogs' skin extension is loaded into it.
	 */
	void ensureWindow()
	{
		SkinAPI api = getSkinApi();
		if (null == api.getSkin().findWindow(getWindowId()))
			api.loadSkinExtension(this, DIALOGS, "qnext/external/services/common/gui/skin");
	}

	/**
	 * Called by the dialog built on this container, once its skin window exists.
	 */
	void attach(SkinnedDialog dialog)
	{
		this.dialog = dialog;
		bindComponents();
	}

	/**
	 * Called when the dialog built on this container is disposed.
	 */
	void detach(SkinnedDialog dialog)
	{
		if (this.dialog == dialog)
			this.dialog = null;
	}

	/**
	 * Finds the components of the dialog's skin window that the container hands out.
	 */
	protected abstract void bindComponents();
}
