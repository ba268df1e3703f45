/*
 * Declares what a thumbnail host exposes: its menu component, load and selection state, label
 * visibility, thumbnail size, a string key, and a refresh request; ThumbnailSettings reads the
 * menu through it.
 */
package qnext.external.services.sphoto.thumbnail.view;

public interface ThumbnailHost 
{
	public ThumbnailMenuComponent getMenu();
	public boolean isLoaded();
	public boolean isSelected();
	public boolean setSelectionEnabled(boolean enabled);
	public boolean setLabelVisible( boolean visible );
	public int getThumbSize();
	public void setThumbSize(int size);
	public String getKey();
	public void setKey(String key);
	public void refresh();
}
