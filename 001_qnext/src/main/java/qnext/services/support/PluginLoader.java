package qnext.services.support;

import com.zalrelix.utility.Toolbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import qnext.client.ServiceClassLoader;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.services.api.ConfigurationAPI;
import qnext.services.api.PeerMenuAPI;

/**
 * Loads the client's plug-ins at its start. The resource plugins.list names their classes, one a
 * line ('#' starts a comment); the classes stand in the client's own jar and are found there. The
 * classes listed before any "[package]" line are loaded with the client's own classes; those
 * after a "[package]" line are a service with its client and configuration, as if from a service
 * jar: a ServiceClassLoader over the client's own jar (or classes folder) loads that package, so
 * the service's resources are read through it (ResourceAPI).
 * Each is created once and registered by its kind:
 * <ul>
 * <li>a peer node menu gets its PeerMenuAPI, joins the context's menu list (where
 * PeerNodeAPI.accessPeerNodeAPI finds it by name) and is initialized on the user interface's
 * thread;</li>
 * <li>a service, peer client, configuration, live extension or HTTP application is the template
 * of its kind's registry, under its identification (a configuration gets its ConfigurationAPI
 * first).</li>
 * </ul>
 */
public final class PluginLoader {

	public static final String PLUGIN_LIST = "qnext/services/support/plugins.list";

	private PluginLoader () { }

	// load the plug-ins of the list; returns how many were registered.

	public static int loadPlugins (ClientContext context) {
		int count = 0;
		ClassLoader own = PluginLoader.class.getClassLoader();
		ClassLoader loader = own;
		InputStream in = own.getResourceAsStream(PLUGIN_LIST);
		if (in == null)
			return 0;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int comment = line.indexOf('#');
				String name = (comment >= 0 ? line.substring(0, comment) : line).trim();
				if (name.length() == 0)
					continue;
				if (name.startsWith("[") && name.endsWith("]")) {
					loader = createServiceLoader(name.substring(1, name.length() - 1).trim(), own);
					continue;
				}
				// A plug-in that can't be loaded is left out; the others still load.
				try {
					Object plugin = Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
					if (register(context, plugin))
						count++;
				}
				catch (Throwable t) {
					System.err.println("Plug-in not loaded: " + name);
					t.printStackTrace();
				}
			}
			reader.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	// a ServiceClassLoader over the client's own code location that loads the package itself.

	static ClassLoader createServiceLoader (String packageName, ClassLoader parent) throws Exception {
		File root = new File(PluginLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ServiceClassLoader loader = new ServiceClassLoader(root, parent);
		loader.addPackage(packageName);
		return loader;
	}

	// register a plug-in by its kind; false if it is of no kind the client knows.

	public static boolean register (ClientContext context, Object plugin) {
		boolean known = false;
		if (plugin instanceof PeerService) {
			context.getServiceRegistry().register(((PeerService)plugin).getIdentification(), plugin);
			known = true;
		}
		if (plugin instanceof PeerClient) {
			context.getClientRegistry().register(((PeerClient)plugin).getIdentification(), plugin);
			known = true;
		}
		if (plugin instanceof PeerConfiguration) {
			PeerConfiguration configuration = (PeerConfiguration)plugin;
			configuration.setAPI(new ConfigurationAPI(context));
			context.getConfigurations().register(configuration.getIdentification(), plugin);
			known = true;
		}
		if (plugin instanceof LiveZonePanel) {
			context.getLiveExtensionTemplates().register(((LiveZonePanel)plugin).getIdentification(), plugin);
			known = true;
		}
		if (plugin instanceof HTTPApplication) {
			context.getHTTPApplicationTemplates().register(((HTTPApplication)plugin).getIdentification(), plugin);
			known = true;
		}
		if (plugin instanceof PeerNodeMenu) {
			final PeerNodeMenu menu = (PeerNodeMenu)plugin;
			menu.setAPI(new PeerMenuAPI(context));
			context.getMenuList().add(menu);
			// Menus work with the user interface, so they are initialized on its thread.
			Toolbox.invokeAndWait(new Runnable() {
				public void run() {
					menu.initialize();
				}
			});
			known = true;
		}
		return known;
	}
}
