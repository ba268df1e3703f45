package qnext.external.services.common.data.component;

/**
 * What a service component is built for: the type of the data it shows and the class of its
 * views.
 */
public class ComponentModel {
	private final Class type;
	private final Class viewClass;

	public ComponentModel(Class type, Class viewClass) {
		this.type = type;
		this.viewClass = viewClass;
	}

	public Class getType() {
		return type;
	}

	public Class getViewClass() {
		return viewClass;
	}
}
