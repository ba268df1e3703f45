package qnext.external.services.common.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import qnext.services.api.BroadcastNode;

/**
 * One broadcast node of a client, with its tag (1 for the first node, 2 for the next, and so on)
 * and its type. Objects travel as serialized objects; process turns what arrives back into one.
 */
public class NodeHandler
{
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
	 * (the receiving plug-in's) has them; null for bytes that are not one. Other data is already
	 * the object.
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
					return Class.forName(desc.getName(), false, loader);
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
