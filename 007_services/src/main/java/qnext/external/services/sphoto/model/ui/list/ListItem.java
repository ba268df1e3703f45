package qnext.external.services.sphoto.model.ui.list;

/**
 * Marks an album item that is shown as an entry of the photo lists.
 */
public interface ListItem
{
}
