package qnext.client.helpdesk;

/**
 * A help desk session: its id, the name of the user helped, and its status (as the manager and
 * host set it).
 */
public final class HelpDeskSession
{
  private final int id;
  private final String name;
  private int status = 0;

  public HelpDeskSession( int id, String name )
  {
    this.id=id;
    this.name=name;
  }

  public int getId()
  { return id;
  }

  public String getName()
  { return name;
  }

  public synchronized int getStatus()
  { return status;
  }

  public synchronized void setStatus( int status )
  { this.status=status;
  }
}
