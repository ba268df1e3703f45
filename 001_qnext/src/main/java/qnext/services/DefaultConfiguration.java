package qnext.services;

import com.zalrelix.skin.InstancePanel;

import java.awt.Insets;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerConfiguration;
import qnext.services.api.ConfigurationAPI;

public class DefaultConfiguration implements PeerConfiguration
{
    /**
     * One array shared by all instances and returned as is. Writing into it changes what every
     * later call returns.
     */
    private static final String[] EMPTY_SHARE_DATA = { "", "" };

    // PUBLIC PRIVATE <variables>
    protected ConfigurationAPI api = null;              // pointer to api delivered
    protected JPanel layoutComponent = null;            // service layout
    /**
     * Neither field is assigned in this class; both stay null unless a subclass sets them.
     */
    protected String data = null;                       // data from previous session
    protected String serverData = null;                 // server data from previous session

    /**
     * Created once per instance with this object as the user object. Its display text is getName
     * via the final toString.
     */
    private DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
                                                        // tree node holding this configuration

    /**
    * Gets a DefaultMutableTreeNode for this node.
    * @return a DefaultMutableTreeNode object containing this node as
    *   the user object
    */
    public final DefaultMutableTreeNode getNode()
    { return node; }

    /**
    * Gets the string representation of this node, set to the name.
    * @return the name of this configuration
    */
	@Override
	public final String toString()
	{ return getName(); }

    /**
    * Returns the name of this configuration.
    */
    public String getName()
    { return "Default Configuration"; }

    /*
     * Returns the identification of this configuration.
     */
    public String getIdentification()
    { return "DEFAULTCONFIG"; }

    /*
     * Returns the version of this configuration.
     */
    public String getVersion()
    { return "1.00.00"; }

    /*
     * Sets the API used by this configuration.
     *
     * @param api The ConfigurationAPI reference.
     */
    public final void setAPI(ConfigurationAPI api)
    { this.api = api; }

    /*
     * Returns the api in use for this configuration.
     */
    public final ConfigurationAPI getAPI()
    { return api; }

    /**
     * No fixed size: both coordinates are 0.
     */
    public Point getFixedSize()
    { return new Point(0,0); }

    public Insets getDefaultLocation()
    { return new Insets(0, 0, 0, 0); }

    public boolean requiresComponent()
    { return true; }

    public boolean isExclusive()
    { return false; }
    
    public boolean isMainService()
    { return false; }

    public boolean isSupportingService()
    { return false; }

    public boolean isInstancedService()
    { return false; }
    
    /**
     * Null because isInstancedService returns false.
     */
    public String getInstancedCategory()
    { return null; }
    
    
    public boolean isInstancedContentService()
    { return false; }
    
   public void initializeContentShare(InstancePanel panel)
    { }
    
    public void closeContentShare(boolean finishPreview)
    { }
    
    
    public String getContentTooltip()
    { return null; }
    
    public void setContentCustomOptions(JComponent controlTab)
    { }
    
    public void browseForContent()
    { }

    /*
     * Sets the shared content data
     */
    public void setContentShareData(String[] data)
    { }
    
    /*
     * Returns the shared content data; two empty strings by default.
     */
    public String[] getContentShareData()
    { return EMPTY_SHARE_DATA; }
    

    /**
     * Placeholder texts; subclasses override both.
     */
    public String getShortDescription()
    {
        return "Short description";
    }

    public String getLongDescription()
    {
        return "Long description";
    }

    public void closeConfiguration()
    {
    }

}
