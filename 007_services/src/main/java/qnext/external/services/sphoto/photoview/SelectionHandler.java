/*
 * Callback that is handed an IndexRange selection through attach.
 */
package qnext.external.services.sphoto.photoview;

import qnext.external.services.sphoto.pyramid.IndexRange;

public interface SelectionHandler
{
	public void attach(final IndexRange selection);
}
