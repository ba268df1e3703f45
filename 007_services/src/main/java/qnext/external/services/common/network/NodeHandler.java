package qnext.external.services.common.network;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

import qnext.external.services.common.data.ClientId;
import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.sync.Command;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.util.base.id.AbstractId;
import qnext.external.services.lib.util.base.id.VersionNumber;
import qnext.services.api.BroadcastNode;

/**
 * One broadcast node of a client, with its tag (1 for the first node, 2 for the next, and so on)
 * and its type. Objects travel as serialized objects; process turns what arrives back into one.
 */
public class NodeHandler
{
	/**
	 * What the services send over a node besides their commands (see Command): byte arrays (requests
	 * and nodes) and the values the commands hold. process reads no other class.
	 */
	private static final List VALUES = Arrays.asList(new Class[] {byte[].class, ImageId.class, Rectangle2D.Double.class,
		DataRecord.class, ClientId.class, Tuid.class, Duid.class, DataVersion.class, AbstractId.class, VersionNumber.class});

	public static final int TYPE_DEFAULT = 0;
	/** The handler was made while the node's setup was still going on. */
	public static final int TYPE_NEW = 1;

	private final BroadcastNode node;
	private final int tag;
	private final int type;

	public NodeHandler(BroadcastNode node, int tag, int type)
	{
		this.node = node;
		this.tag = tag;
		this.type = type;
	}

	public BroadcastNode getNode()
	{
		return node;
	}

	public int getTag()
	{
		return tag;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * The object that data carries: bytes are read as a serialized object, its classes as loader
	 * (the receiving plug-in's) has them; null for bytes that are not one, or that hold a class that
	 * is neither a command nor one of VALUES. Other data is already the object.
	 */
	public Object process(Object data, final ClassLoader loader)
	{
		if (!(data instanceof byte[]))
		{
			return data;
		}
		try
		{
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) data))
			{
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					Class c = Class.forName(desc.getName(), false, loader);
					if (!VALUES.contains(c) && !Command.class.isAssignableFrom(c))
					{
						throw new InvalidClassException(desc.getName(), "not sent over a node");
					}
					return c;
				}
			};
			try
			{
				return in.readObject();
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Sends data as a serialized object (see process); false when it can't be serialized.
	 */
	public boolean send(Object data)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(data);
			out.close();
			return node.broadcast(bytes.toByteArray());
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
