package qnext.client.implement;

import com.zalrelix.skin.InstancePanel;

import java.awt.Insets;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.services.api.ConfigurationAPI;

/**
 * Describes a service's configuration panel; the Javadoc below gives the rules on sizing,
 * placement and instancing.
 */
public interface PeerConfiguration {

	public abstract DefaultMutableTreeNode getNode();

	/**
	 * As with other Object methods, redeclaring toString here imposes nothing on implementers.
	 */
	public abstract String toString();

	public abstract String getName();

	public abstract String getIdentification();

	public abstract String getVersion();

	public abstract void setAPI( ConfigurationAPI api );

	public abstract ConfigurationAPI getAPI();

	/**
	 * Returns the size of the configuration object display within the
	 * configuration dialog. This allows for a configuration service to restrict
	 * the size of its visual display. If any dimension is set to zero
	 * then the panel will be resized as necessary by the client configuration.
	 * 
	 */
	public abstract Point getFixedSize();

	/**
	 * returns the default location within the configuration dialog where
	 * the client class resides. This is not a specific order, but rather the
	 * location hierarhcy the service appears within. If a value of zero is
	 * returned, then the component will appear at the bottom of the tree list.
	 */
	public abstract Insets getDefaultLocation();

	/**
	 * requiresComponent also appears on PeerClient; here it answers for the configuration side.
	 */
	public abstract boolean requiresComponent();

	/**
	 * If applicable, clears any other instances of the current peer from
	 * sharing content. If, for example, a user attempts to share content within
	 * one zone per group, and another zone is currently sharing that content,
	 * the next share will NOT be effective.
	 * 
	 */
	public abstract boolean isExclusive();

	/**
	 * Returns true if only a single instance of THIS service is allows in a
	 * given zone list.
	 * 
	 */
	public abstract boolean isMainService();

	/**
	 * Returns true if a service can be added if and only if a 'main' service is
	 * already added to a zone guide, otherwise it returns false.
	 */
	public abstract boolean isSupportingService();

	/**
	 * Returns true if this service supports INSTANCING within the class
	 * framework.
	 * 
	 */
	public abstract boolean isInstancedService();

	/**
	 * Returns true if this service is an instance service AND supports content
	 * sharing. Content sharing implies that there are options (cusom panel or
	 * selection list, depending on the content selection mode) within the
	 * service configuration panel, which allow the user to set the selection
	 * for sharing content with other clients.
	 * <p>
	 * This method should return TRUE if the instance service supports ANY form
	 * of shared content including browsing <i>(FINDER)</i> and SELECTION styles
	 * of instancing.
	 * 
	 */
	public abstract boolean isInstancedContentService();

	public abstract String getInstancedCategory();

	public abstract void initializeContentShare( InstancePanel customPanel );

	/**
	 * Share data travels as a String array in both directions, set here and read back by
	 * getContentShareData.
	 */
	public abstract void setContentShareData( String[] data );

	public abstract void closeContentShare( boolean lastContentShare );

	public abstract String[] getContentShareData();

	public abstract String getContentTooltip();

	public abstract void setContentCustomOptions( JComponent component );

	public abstract void browseForContent();

	public abstract String getShortDescription();

	public abstract String getLongDescription();

	/**
	 * Insets order is top, left, bottom, right: 8 pixels above, 16 on each side, none below.
	 */
	public static final Insets	CONTENT_HELP_INSET	= new Insets( 8, 16, 0, 16 );

	/** Identifies the peer service as being a <i>SERVER</i> service. */
	public static final int		SERVER_INDEX		= 0;

	/** Identifies the peer service as being a <i>CLIENT</i> service. */
	public static final int		CLIENT_INDEX		= 1;

}
