package qnext.client.properties;

import qnext.client.server.ClientContext;

/**
 * The PropertyHost of a window that shows a user's properties (the dialog of the skin window
 * "PROPERTIES"): it starts the PropertyQuery and hands the query's status and the details found
 * on as the text of the window's rows, by their names.
 */
public abstract class PropertyLines implements PropertyHost {
	private final ClientContext context;

	protected PropertyLines(ClientContext context) {
		this.context = context;
	}

	/** Shows the text of one row of the window (from the query's thread). */
	protected abstract void setLine(String name, String text);

	/** Looks the user up: the server's details of a Qnext user, what an IM or e-mail contact's node gives. */
	public void query(int uid) {
		new PropertyQuery(this, uid, true);
	}

	public ClientContext getContext() {
		return context;
	}

	public void setStatus(String status) {
		setLine("PROPERTIES.query", status);
	}

	public void finish(PropertyData data, boolean skipCache, boolean complete) {
		setLine("PROPERTIES.username", data.username);
		setLine("PROPERTIES.names", join(" ", new String[] { data.firstname, data.middlename, data.lastname }));
		if (data.email.length() > 0)
			setLine("PROPERTIES.email", data.email);
		setLine("PROPERTIES.gender", data.gender);
		setLine("PROPERTIES.dob", data.dob);
		setLine("PROPERTIES.address", join(", ", new String[] { data.address, data.city, data.state, data.zip, data.country }));
		setLine("PROPERTIES.phone", join(", ", new String[] { data.home, data.business, data.cell, data.fax }));
	}

	private static String join(String separator, String[] parts) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && parts[i].length() > 0)
				text.append(text.length() > 0 ? separator : "").append(parts[i]);
		}
		return text.toString();
	}
}
