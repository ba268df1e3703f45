/*
 * Keeps one shared list of running services: register adds a service only once and logs the new
 * count, and unregister logs only when the service was in the list.
 */
package qnext.external.services.common.monitor.service;

import java.util.Vector;

import qnext.external.services.develop.debug.DebugLog;

/**
 * Keeps the services that are running, for monitoring.
 */
public class ServiceMonitor
{
	private static final ServiceMonitor instance = new ServiceMonitor();

	private final Vector services = new Vector();

	public static ServiceMonitor getInstance()
	{
		return instance;
	}

	public void register(Object service)
	{
		// A second register of the same service changes nothing and logs nothing.
		if (!services.contains(service))
		{
			services.add(service);
			DebugLog.info("Service started: " + service + " (" + services.size() + " running)");
		}
	}

	public void unregister(Object service)
	{
		if (services.remove(service))
		{
			DebugLog.info("Service closed: " + service + " (" + services.size() + " running)");
		}
	}
}
