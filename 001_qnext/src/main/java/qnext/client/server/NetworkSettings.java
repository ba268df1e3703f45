package qnext.client.server;

/**
 * How this computer connects, as the client reports it at log-on.
 */
public class NetworkSettings {

   private final boolean restricted;
   private final boolean proxied;

   /**
    * @param restricted the installation opens no ports of its own
    * @param proxied the outgoing connections go through a proxy
    */
   public NetworkSettings(boolean restricted, boolean proxied) {
      this.restricted = restricted;
      this.proxied = proxied;
   }

   /**
    * The connection level as bits: 1 when the client takes no incoming connections, 2 when its
    * outgoing connections are restricted to the proxy.
    */
   public int getLoginMode() {
      return (restricted ? 1 : 0) | (proxied ? 2 : 0);
   }

   /**
    * How the account panel shows the connection: 0 on line, 2 through a proxy, 3 closed (the
    * installation takes no connections). 1 (open to the contacts' connections) is for a
    * connection test that found the client reachable, which these settings don't know of.
    */
   public int getConnectionType() {
      return restricted ? 3 : (proxied ? 2 : 0);
   }

}
