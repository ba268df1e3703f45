package qnext.external.services.common.data.interf;

import qnext.external.services.common.data.descriptor.ChildDescriptor;

/**
 * A node whose children are given as descriptors.
 */
public interface ChildOwner {
	public ChildDescriptor[] getChildDescriptors();

	public void setChildDescriptors(ChildDescriptor[] descriptors);
}
