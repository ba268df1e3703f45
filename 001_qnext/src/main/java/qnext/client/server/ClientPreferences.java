package qnext.client.server;

import qnext.client.AppProperties;

/**
 * The client's own settings as the parts read them: the contact list's (whether hovering over a
 * contact shows its popup), the IM networks' (whether they are on) and the skin's (the variant,
 * a theme of the skin, in use). Yes/no settings live in the client's qnext.properties.
 */
public class ClientPreferences
{
    /** A yes/no setting of qnext.properties ("true" or "false", any case) */
    public static final class Flag
    {
        private final String key;
        private final boolean defaultValue;
        private Boolean value;

        public Flag( String aKey, boolean aDefault )
        {
            key = aKey;
            defaultValue = aDefault;
        }

        public synchronized boolean isSet()
        {
            if ( value == null )
                value = Boolean.valueOf( AppProperties.getProperty( key, String.valueOf( defaultValue ) ).trim().equalsIgnoreCase( "true" ) );
            return value.booleanValue();
        }

        /** Keeps the setting, in qnext.properties too */
        public synchronized void set( boolean aValue )
        {
            value = Boolean.valueOf( aValue );
            AppProperties.updateProperties( ClientContext.getUserHome() + "qnext.properties",
                new String[][] { { key, String.valueOf( aValue ) } } );
        }
    }

    private final ClientContext context;

    /** The contact popup shown while the mouse rests on a contact */
    public final Flag showHoverPopup = new Flag( "hover_popup", true );

    /** The IM networks (the EIM window) are on */
    public final Flag eimEnabled = new Flag( "eim_enabled", true );

    public ClientPreferences( ClientContext aContext )
    {
        context = aContext;
    }

    public ClientPreferences getContactListPreferences()
    {
        return this;
    }

    public ClientPreferences getEimSettings()
    {
        return this;
    }

    public ClientPreferences getSkinSettings()
    {
        return this;
    }

    /**
     * Whether the page that adds IM accounts shows at log-on (getEimSettings().isEnabled()): while
     * the IM networks are on and the account's configuration still asks for its IM accounts.
     */
    public boolean isEnabled()
    {
        return eimEnabled.isSet() && context.getSession().getUserAccount().isInitEimRequired();
    }

    /** The skin variant in use: the name of the theme applied */
    public String getSubskinID()
    {
        return context.getCurrentTheme().getDescription().getName();
    }

    /** The variant chosen; it is kept as the theme to apply at the next start. */
    public void setSubskinID( String anId )
    {
        AppProperties.updateProperties( ClientContext.getUserHome() + "qnext.properties",
            new String[][] { { "theme", anId } } );
    }
}
