package qnext.client.server.storage;

/**
 * Represents an ordering (of groups or containers, by name) for QNext Server storage purposes
 */
public class Order
{
    private String[] list;

    public Order()
    { this(new String[0]); }

    public Order( String[] list )
    { this.list = list; }

    public String[] getList()
    { return list; }

    public void setList(String[] list)
    { this.list = list; }

    /**
     * Valid when there is a list and none of its names is missing.
     */
    public boolean isValid()
    {
        if( list == null )
            return false;
        for( int i=0; i<list.length; i++ )
            if( list[i] == null )
                return false;
        return true;
    }

    @Override
    public boolean equals( Object obj )
    {
        return (obj instanceof Order) && java.util.Arrays.equals(list,((Order)obj).list);
    }

    @Override
    public int hashCode()
    { return java.util.Arrays.hashCode(list); }
}
