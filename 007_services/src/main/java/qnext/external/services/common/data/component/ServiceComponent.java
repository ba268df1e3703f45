package qnext.external.services.common.data.component;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import qnext.external.services.common.data.receive.ReceiveCommand;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.RequestBuilder;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;

/**
 * A part of a service's user interface built in a context: its owner fills the environment
 * (getBuilder), build creates the model and the user interface (createGui), whose inputs and
 * outputs then join the environment, start sets the part running, and destroy disposes of its
 * inputs and outputs.
 */
public abstract class ServiceComponent implements Disposable {
	private final Class type;
	private final Context context = new Context();
	private final List inputs = new ArrayList();
	private final List outputs = new ArrayList();
	private Class viewClass;
	private ComponentModel model;
	private boolean built;
	private boolean destroyed;
	private ReceiveCommand receiver;

	/**
	 * @param type the type of the data source (in the environment) the part receives its data
	 *            from
	 */
	public ServiceComponent(Class type) {
		this.type = type;
	}

	public Class getType() {
		return type;
	}

	public void setViewClass(Class viewClass) {
		this.viewClass = viewClass;
	}

	public Class getViewClass() {
		return viewClass;
	}

	/**
	 * Whether the part runs on its own rather than inside another part's view.
	 */
	public boolean isStandalone() {
		return false;
	}

	protected ComponentModel createModel() {
		return new ComponentModel(type, viewClass);
	}

	/**
	 * Creates the user interface, adding its objects to the inputs and outputs.
	 */
	protected abstract void createGui();

	public ComponentModel getModel() {
		return model;
	}

	public Context getContext() {
		return context;
	}

	/** The environment of the part. */
	public RequestBuilder getBuilder() {
		return context.getBuilder();
	}

	public RequestBuilder getRegistry() {
		return context.getBuilder();
	}

	public List getInputs() {
		return inputs;
	}

	public List getOutputs() {
		return outputs;
	}

	/**
	 * Builds the part once: BUILT, or FAILED after destroy.
	 */
	public synchronized CommandResult build() {
		if (destroyed) {
			return CommandResult.FAILED;
		}
		if (!built) {
			model = createModel();
			createGui();
			Set parts = new LinkedHashSet(inputs);
			parts.addAll(outputs);
			Object[] all = parts.toArray();
			for (int i = 0; i < all.length; i++) {
				getBuilder().add(all[i]);
			}
			built = true;
		}
		return CommandResult.BUILT;
	}

	/**
	 * STARTED for a built part, which starts receiving its data (from the data source of its type
	 * in the environment, see ReceiveCommand); FAILED before build or after destroy.
	 */
	public synchronized CommandResult start() {
		if (!built || destroyed) {
			return CommandResult.FAILED;
		}
		if (null == receiver) {
			receiver = new ReceiveCommand(context, type);
			receiver.execute();
		}
		return CommandResult.STARTED;
	}

	/**
	 * Disposes of the inputs and outputs; the part builds and starts no more.
	 */
	public void destroy() {
		Object[] all;
		synchronized (this) {
			if (destroyed) {
				return;
			}
			destroyed = true;
			if (null != receiver) {
				receiver.close();
			}
			Set parts = new LinkedHashSet(outputs);
			parts.addAll(inputs);
			all = parts.toArray();
			inputs.clear();
			outputs.clear();
		}
		Disposer.disposeAll(all);
	}
}
