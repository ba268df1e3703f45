package qnext.external.services.common.base;

import qnext.external.services.common.ConstantsProvider;

/**
 * A part of a service module (its server or its configuration) that knows the module's constants.
 */
public interface ServiceOwner
{
	public ConstantsProvider getConstant();
}
