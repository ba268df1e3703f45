/*
 * Callback that receives one pyramid LevelState through handle.
 */
package qnext.external.services.sphoto.photoview;

import qnext.external.services.sphoto.pyramid.LevelState;

public interface SelectionCallback
{
	public void handle(LevelState item);

}
