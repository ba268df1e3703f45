package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinException;

import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;

/**
 * A skinned service dialog, built on a SkinContainer: the container gives the skin window, the
 * parent window and whether it is modal, and binds the window's components once it is built.
 * When the dialog is a SkinActionHandler, the action of a component names the method of the
 * dialog that it runs (its last value, e.g. "dialog:onRemove").
 */
public class SkinnedDialog extends SkinDialog
{
	private final SkinContainer builder;

	public SkinnedDialog(SkinContainer parent) throws SkinException
	{
		this(parent, parent.isHeavyWeight());
	}

	public SkinnedDialog(SkinContainer parent, boolean heavyWeightDialog) throws SkinException
	{
		this(parent, heavyWeightDialog, new ActionCallback());
	}

	private SkinnedDialog(SkinContainer parent, boolean heavyWeightDialog, ActionCallback callback) throws SkinException
	{
		super(skinOf(parent), callback, parent.getParentWindow(), parent.getWindowId(), heavyWeightDialog, null);
		this.builder = parent;
		callback.dialog = this;
		parent.attach(this);
	}

	private static Skin skinOf(SkinContainer parent) throws SkinException
	{
		if (null == parent.getSkinApi() || null == parent.getSkinApi().getSkin())
			throw new SkinException("No skin for window " + parent.getWindowId());
		parent.ensureWindow();
		return parent.getSkinApi().getSkin();
	}

	/**
	 * The container the dialog was built on.
	 */
	public SkinContainer getBuilder()
	{
		return builder;
	}

	/**
	 * The layout that fills the dialog: the container it was built on.
	 */
	public SkinContainer getContentPanel()
	{
		return builder;
	}

	/**
	 * Called once the dialog is built: sizes the components of its skin window. Subclasses set up
	 * their components here.
	 */
	public void initComponents()
	{
		getSkinContentPane().resizeComponents();
	}

	/**
	 * The skin's text of a SkinLabels id.
	 */
	public String getLabel(Integer id)
	{
		return SkinLabels.getLabel(builder.getSkinApi(), id);
	}

	/**
	 * The view the dialog was built for (see SkinnedView.createComponent); null for a dialog
	 * built on another container.
	 */
	public SkinnedView getOwnerPanel()
	{
		return (builder instanceof SkinnedView.FrameHelper) ? ((SkinnedView.FrameHelper) builder).getOwner() : null;
	}

	/** The window of the dialog: the dialog itself. */
	public Window getWindow()
	{
		return this;
	}

	/**
	 * Sets the window state (1 minimize, 2 maximize, else restore). A dialog cannot be iconified,
	 * so minimizing hides it; maximizing and restoring are left to the dialogs that keep bounds
	 * for them.
	 */
	public void setWindowState(int state)
	{
		if (1 == state)
			setVisible(false);
	}

	/** The skin's text of a SkinLabels id (as getLabel). */
	public String localize(Integer id)
	{
		return getLabel(id);
	}

	/**
	 * Hides and disposes the dialog on the event dispatch thread.
	 */
	public void destroy()
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			doDisposeInSwingThread();
			return;
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				doDisposeInSwingThread();
			}
		});
	}

	protected void doDisposeInSwingThread()
	{
		builder.detach(this);
		dispose();
	}

	/**
	 * Runs a component's action as the method of that name of the dialog.
	 */
	private static final class ActionCallback implements ApplicationCallback
	{
		SkinnedDialog dialog;

		public void parseAction(InstanceQuery query, String[] values, int count)
		{
			if (!(dialog instanceof SkinActionHandler) || count < 1)
				return;
			try
			{
				Method method = dialog.getClass().getMethod(values[count - 1], new Class[0]);
				method.invoke(dialog, new Object[0]);
			}
			catch (NoSuchMethodException e)
			{
				DebugLog.log("No action " + values[count - 1] + " in " + dialog.getClass().getName(), LogLevel.WARNING, false);
			}
			catch (Exception e)
			{
				DebugLog.logException(e, LogLevel.ERROR);
			}
		}
	}
}
