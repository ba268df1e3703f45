package qnext.external.services.common.context.app;

import javax.swing.JComponent;

import qnext.external.services.common.data.component.ServiceComponent;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinConfig;
import qnext.external.services.common.gui.skin.SkinContainer;
import qnext.external.services.common.gui.skin.SkinHost;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.lib.app.context.ContextProvider;
import qnext.external.services.lib.app.lifecycle.CommandBinder;
import qnext.external.services.lib.app.lifecycle.Lifecycle;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.Dispatcher;
import qnext.external.services.lib.core.session.Service;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.services.api.SkinAPI;

/**
 * The base of a service's application part (such as the photo viewer): it runs through its
 * lifecycle in the context (environment) that its component gives it, and finds the client's
 * skin API in that environment. It is the page its views are shown on: its skin view is built in
 * its skin host, and its settings are kept in its host settings.
 */
public abstract class AppContext implements ContextProvider, Disposable, SkinPage
{
	private ServiceComponent controller;
	private SkinConfig host;

	/**
	 * The host the part's skin view is built in; the view makes it.
	 */
	protected SkinHost skinHost;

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

	/**
	 * The session with the service of the peer, from the environment; null where it has none.
	 */
	public Service getService()
	{
		return (Service) getContext().getService(Service.class);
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
	 * The component the part is shown in.
	 */
	public abstract JComponent getRootComponent();

	/**
	 * The skin view of the part; null until its skin host is made.
	 */
	public ViewSkin getSkin()
	{
		return (null == skinHost) ? null : skinHost.getSkin();
	}

	public ViewSkin getView()
	{
		return getSkin();
	}

	/**
	 * The part shows a single page, without tabs: no tab has a title.
	 */
	public String getTitle(Integer tabIndex)
	{
		return null;
	}

	/**
	 * The settings the part keeps its view's values in.
	 */
	public SkinConfig getHost()
	{
		return host;
	}

	public void setHost(SkinConfig host)
	{
		this.host = host;
	}

	/**
	 * The part is shown in its root component, not in a skin window of its own: it has no
	 * window builder.
	 */
	public SkinContainer getPanel()
	{
		return null;
	}

	/**
	 * The part has no work to do while the client is idle.
	 */
	public void onIdle()
	{
	}

	/**
	 * Destroys the lifecycle, which stops the part and disconnects its components.
	 */
	public void destroy()
	{
		getLifecycle().destroy();
	}
}
