package qnext.external.services.lib.app.lifecycle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import qnext.external.services.lib.command.core.Binding;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.TaskHost;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * Connects the components of a part by their ports. A component is bound with the name of the
 * getter of its input (the object others send to, such as a PropertyUpdate) and the name of the
 * setter of its output (which takes the input of another component, such as a PropertyReceiver).
 * Once registered, its output is connected to the input of a registered component of the type the
 * setter takes, and the outputs of registered components that take its input are connected to it.
 * A binder belongs to a context and gives its components that context.
 */
public class CommandBinder implements TaskHost, Binding, Disposable {
	private static final class Ports {
		final Object component;
		final Method in;
		final Method out;
		boolean registered;
		/** The component whose input the output is connected to. */
		Ports connected;

		Ports(Object component, Method in, Method out) {
			this.component = component;
			this.in = in;
			this.out = out;
		}

		Object input() {
			return invoke(in, component, null);
		}

		boolean takes(Object input) {
			return null != input && out.getParameterTypes()[0].isInstance(input);
		}

		void connect(Ports to) {
			connected = to;
			invoke(out, component, (null == to) ? null : to.input());
		}
	}

	private final List ports = new ArrayList();
	private final Context context;

	/**
	 * The binder of the components of context (Context.getBinding gives it).
	 */
	public CommandBinder(Context context) {
		this.context = context;
	}

	/** The context whose components this binder connects. */
	public Context getContext() {
		return context;
	}

	private static Object invoke(Method method, Object target, Object argument) {
		try {
			return (method.getParameterTypes().length == 0) ? method.invoke(target, new Object[0]) : method.invoke(target,
					new Object[] {argument});
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(method + ": " + e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new IllegalStateException(cause);
		}
	}

	private static Method find(Class type, String name, int parameterCount) {
		Method[] methods = type.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == parameterCount) {
				return methods[i];
			}
		}
		throw new IllegalArgumentException(type.getName() + " has no public " + name + " of " + parameterCount
				+ " parameters");
	}

	private Ports portsOf(Object component) {
		for (Iterator it = ports.iterator(); it.hasNext();) {
			Ports p = (Ports) it.next();
			if (p.component == component) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Names the input getter and the output setter of component; a component bound again keeps
	 * the new names.
	 *
	 * @throws IllegalArgumentException where the component has no such public methods
	 */
	public synchronized void bind(Object component, String inGetter, String outSetter) {
		Ports p = new Ports(component, find(component.getClass(), inGetter, 0), find(component.getClass(), outSetter, 1));
		Ports old = portsOf(component);
		if (null != old) {
			unbind(component);
		}
		ports.add(p);
	}

	/** Binds the component (its ports, as bind names them). */
	public void connect(Object component, String inGetter, String outSetter) {
		bind(component, inGetter, outSetter);
	}

	/** Unbinds the component. */
	public void unregister(Object component) {
		unbind(component);
	}

	/** Registers the component. */
	public void attach(Object component) {
		register(component);
	}

	/** Unbinds the component. */
	public void detach(Object component) {
		unbind(component);
	}

	/**
	 * Connects a bound component with the registered ones; an unbound component is ignored.
	 */
	public synchronized void register(Object component) {
		Ports p = portsOf(component);
		if (null == p || p.registered) {
			return;
		}
		p.registered = true;
		Object input = p.input();
		for (Iterator it = ports.iterator(); it.hasNext();) {
			Ports other = (Ports) it.next();
			if (other == p || !other.registered) {
				continue;
			}
			if (null == p.connected && p.takes(other.input())) {
				p.connect(other);
			}
			if (null == other.connected && other.takes(input)) {
				other.connect(p);
			}
		}
	}

	/**
	 * Disconnects the component (its output and the outputs connected to its input get null) and
	 * forgets its ports.
	 */
	public synchronized void unbind(Object component) {
		Ports p = portsOf(component);
		if (null == p) {
			return;
		}
		ports.remove(p);
		if (!p.registered) {
			return;
		}
		for (Iterator it = ports.iterator(); it.hasNext();) {
			Ports other = (Ports) it.next();
			if (other.connected == p) {
				other.connect(null);
			}
		}
		if (null != p.connected) {
			p.connect(null);
		}
	}

	/** Unbinds every component. */
	public void destroy() {
		Object[] all;
		synchronized (this) {
			all = new Object[ports.size()];
			for (int i = 0; i < all.length; i++) {
				all[i] = ((Ports) ports.get(i)).component;
			}
		}
		for (int i = 0; i < all.length; i++) {
			unbind(all[i]);
		}
	}
}
