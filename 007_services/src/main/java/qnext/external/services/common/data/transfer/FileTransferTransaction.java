package qnext.external.services.common.data.transfer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.event.listener.Resolver;
import qnext.external.services.common.data.interf.PropertyHolder;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.gui.FileTransferController;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.core.session.Service;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * The download of one item's file from the service of a peer: request asks the service to send
 * the file (with the options, such as "Size"="Small") to the transfer tag of the target folder,
 * and hands the local path the file will arrive at to the controller, which registers the
 * transfer and starts it.
 * <p>
 * The request (see SendCommand) is: the byte 2, the item's duid as a long, the destination path
 * ("tag/name") as UTF, the count of options as an int, then each option's key and value as UTF.
 */
public class FileTransferTransaction implements Disposable
{
	public static final byte REQUEST_FILE = 2;

	public static final int STATE_NEW = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_REQUESTED = 2;
	public static final int STATE_RUNNING = 3;
	public static final int STATE_DESTROYED = 4;

	private FileTransferController controller;
	private final Duid duid;
	private Service service;
	private Context context;
	private Map options = new HashMap();
	private Resolver resolver;
	private String tag;
	private Resolution target;
	private Resolution localPath;
	private int state = STATE_NEW;

	public FileTransferTransaction(FileTransferController controller, Duid duid)
	{
		this.controller = controller;
		this.duid = duid;
	}

	public Duid getDuid()
	{
		return duid;
	}

	public void setService(Service service)
	{
		this.service = service;
	}

	/**
	 * The context whose node tree holds the item (its "Name" names the file).
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setOptions(Map options)
	{
		this.options = new HashMap(options);
	}

	/**
	 * Gives the local path from the path the file would take.
	 */
	public void setResolver(Resolver resolver)
	{
		this.resolver = resolver;
	}

	public synchronized int getState()
	{
		return state;
	}

	/**
	 * Ready to be requested.
	 */
	public synchronized void init()
	{
		if (STATE_NEW == state)
		{
			state = STATE_READY;
		}
	}

	/**
	 * The size asked for, shown with the transfer: the "Size" option, "Original" without one.
	 */
	public String getDescription()
	{
		Object size = options.get("Size");
		return (null == size) ? "Original" : size.toString();
	}

	/**
	 * The local path of the file, once requested.
	 */
	public synchronized Resolution getLocalPath()
	{
		return localPath;
	}

	/**
	 * Asks the service for the file, to arrive in target under tag, once the controller has
	 * registered the transfer.
	 */
	public void request(String tag, Resolution target)
	{
		Resolution path;
		FileTransferController ctl;
		synchronized (this)
		{
			if (STATE_READY != state)
			{
				DebugLog.warning("Transfer of " + duid + " requested in state " + state);
				return;
			}
			this.tag = tag;
			this.target = target;
			path = new Resolution(target, getItemName());
			if (null != resolver)
			{
				path = resolver.resolve(duid, path);
			}
			localPath = path;
			state = STATE_REQUESTED;
			ctl = controller;
		}
		// registered before the file is asked for, as the sharer's offer may come back at once
		ctl.enqueueCompletedTransfer(this, path);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				sendRequest();
			}
		});
	}

	/**
	 * The transfer is registered: the file is on its way.
	 */
	public synchronized void start()
	{
		if (STATE_REQUESTED == state)
		{
			state = STATE_RUNNING;
		}
	}

	/**
	 * Asks the service for the file again.
	 */
	public void retry()
	{
		synchronized (this)
		{
			if (STATE_REQUESTED != state && STATE_RUNNING != state)
			{
				return;
			}
		}
		sendRequest();
	}

	/**
	 * The name of the item's file: its "Name" in the node tree of the context, else its duid.
	 */
	private String getItemName()
	{
		NodeCache nodes = (null == context) ? null : (NodeCache) context.getService(NodeCache.class);
		AbstractNode node = (null == nodes) ? null : nodes.duidToNode(duid);
		if (node instanceof PropertyHolder)
		{
			String name = ((PropertyHolder) node).getProperty().getString("Name");
			if (null != name && 0 < name.length())
			{
				return name;
			}
		}
		return duid.toString();
	}

	private boolean sendRequest()
	{
		Service service;
		synchronized (this)
		{
			service = this.service;
		}
		if (null == service)
		{
			DebugLog.warning("No service to request " + duid + " from");
			return false;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeByte(REQUEST_FILE);
			out.writeLong(duid.longValue());
			out.writeUTF(tag + "/" + localPath.getName());
			out.writeInt(options.size());
			for (Iterator it = options.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				out.writeUTF(String.valueOf(entry.getKey()));
				out.writeUTF(String.valueOf(entry.getValue()));
			}
			out.flush();
		}
		catch (IOException e)
		{
			DebugLog.logException(e);
			return false;
		}
		return service.send(bytes.toByteArray());
	}

	public synchronized void destroy()
	{
		state = STATE_DESTROYED;
		controller = null;
		service = null;
		context = null;
		resolver = null;
	}
}
