package qnext.external.services.common.gui.table.model;

/**
 * A value held in one table cell. Each implementation also provides a static newRenderObject()
 * that returns its renderer.
 */
public interface CellValue{
	// Name of the static factory that each cell class provides for its renderer
	String RENDER_METHOD_NAME = "newRenderObject";
	/**
	 * Compares two cells of the same type. Implementations cast other to their own class, so
	 * mixing cell types throws ClassCastException.
	 */
	public int compareTo(CellValue other);
	public void setObject(Object value);
	public Object getObject();
}
