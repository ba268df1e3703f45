package qnext.client.server.storage;

/**
 * Represents an e-mail contact (address and name) for QNext Server storage purposes
 */
public class EmailEntry
{
    private String email;
    private String name;

    public EmailEntry()
    {}

    public EmailEntry( String email,String name )
    {
        this.email = email;
        this.name = name;
    }

    public String getEmail()
    { return email; }

    public void setEmail(String email)
    { this.email = email; }

    public String getName()
    { return name; }

    public void setName(String name)
    { this.name = name; }

    /**
     * True when address and name are the same; a null counts as empty.
     */
    public boolean compare( EmailEntry other )
    {
        return other != null
            && text(email).equals(text(other.email))
            && text(name).equals(text(other.name));
    }

    private static String text( String s )
    { return (s == null) ? "" : s; }
}
