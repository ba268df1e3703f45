package qnext.external.services.common.data.interf;

import qnext.external.services.common.data.Properties;

/**
 * Hears that data it is registered for has changed. The notifier calls dataChanged; each of the
 * four methods hands the data on to the next (dataChanged, onDataChanged, handleData, onData),
 * so a listener overrides the one it wants. Added to a set of Properties, it hears each change of
 * the set (onChanged hands the properties to dataChanged).
 */
public interface DataListener extends PropertyListener {
	public default void onChanged(Properties properties) {
		dataChanged(properties);
	}

	public default void dataChanged(Object source) {
		onDataChanged(source);
	}

	public default void onDataChanged(Object result) {
		handleData(result);
	}

	public default void handleData(Object data) {
		onData(data);
	}

	/**
	 * The last of the chain: a listener that overrides none of the methods ignores the data.
	 */
	public default void onData(Object data) {
	}
}
