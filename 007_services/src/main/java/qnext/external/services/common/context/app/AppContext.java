package qnext.external.services.common.context.app;

import qnext.external.services.common.data.component.ServiceComponent;
import qnext.external.services.common.gui.skin.SkinContainer;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.lib.app.context.ContextProvider;
import qnext.external.services.lib.app.lifecycle.CommandBinder;
import qnext.external.services.lib.app.lifecycle.Lifecycle;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.Dispatcher;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.services.api.SkinAPI;

/**
 * The base of a service's application part (such as the photo viewer): it runs through its
 * lifecycle in the context (environment) that its component gives it, and finds the client's
 * skin API in that environment.
 */
public abstract class AppContext implements ContextProvider, Disposable
{
	private ServiceComponent controller;

	/**
	 * The lifecycle of the part.
	 */
	protected abstract Lifecycle getLifecycle();

	/**
	 * The context whose environment the part looks its services up in.
	 */
	public void setContext(Context context)
	{
		getLifecycle().setContext(context);
	}

	/**
	 * The component that built the part.
	 */
	public void setController(ServiceComponent controller)
	{
		this.controller = controller;
	}

	public ServiceComponent getController()
	{
		return controller;
	}

	public Context getContext()
	{
		return getLifecycle().getContext();
	}

	public Context getSessionContext()
	{
		return getContext();
	}

	public CommandBinder getBinder()
	{
		return getLifecycle().getBinder();
	}

	public Dispatcher getCommandRouter()
	{
		return getLifecycle().getCommandRouter();
	}

	/**
	 * The skin API of the environment; null where it has none.
	 */
	public SkinAPI getSkinApi()
	{
		return (SkinAPI) getContext().getBuilder().get(SkinAPI.class);
	}

	public SkinAPI getSkinAPI()
	{
		return getSkinApi();
	}

	/**
	 * The skin's text of a label id (SkinLabels and its subclasses hand the ids out).
	 */
	public String getString(Integer id)
	{
		return SkinLabels.getLabel(getSkinApi(), id);
	}

	public String getLabel(Integer id)
	{
		return getString(id);
	}

	/**
	 * The skin API and resources the part's dialogs are built with.
	 */
	public SkinContainer.Settings getResources()
	{
		SkinContainer.Settings settings = new SkinContainer.Settings();
		settings.setSkinApi(getSkinApi());
		return settings;
	}

	/**
	 * Destroys the lifecycle, which stops the part and disconnects its components.
	 */
	public void destroy()
	{
		getLifecycle().destroy();
	}
}
