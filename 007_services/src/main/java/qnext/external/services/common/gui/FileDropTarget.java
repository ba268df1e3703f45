package qnext.external.services.common.gui;

/**
 * Marks the UI of a component that takes files dropped on it; a BaseFileTransferDialog shows
 * the drag of files over the component.
 */
public interface FileDropTarget
{
}
