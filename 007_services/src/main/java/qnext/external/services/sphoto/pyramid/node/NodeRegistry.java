package qnext.external.services.sphoto.pyramid.node;

import qnext.external.services.common.data.Tuid;
import qnext.external.services.sphoto.core.pyramid.node.AlbumNode;

/**
 * Creating one loads the node classes of the photo service, so that their TUIDs are registered
 * with the node factory before nodes of these types are read or built.
 */
public class NodeRegistry
{
    // Reading the TUIDs runs the static initializers that register them.
    private static final Tuid[] TUIDS = {
        AlbumNode.TUID, ImageRectUniTile.TUID, TileContainer.TUID, BinaryTile.TUID };

    public NodeRegistry()
    {
    }
}
