package qnext.client.server;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * The network addresses of this computer that the client can be reached at (its address chain):
 * the start checks that there is at least one.
 */
public class AddressManager {

   /**
    * Counts the addresses of the network interfaces that are up.
    *
    * @param includeLoopback also count the loopback addresses (this computer alone)
    * @return how many addresses were found; 0 when the computer has none to be reached at
    */
   public int initializeAddresses(boolean includeLoopback) {
      int count = 0;
      try {
         Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
         while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface ni = (NetworkInterface)interfaces.nextElement();
            if (!ni.isUp() || (ni.isLoopback() && !includeLoopback)) {
               continue;
            }
            Enumeration list = ni.getInetAddresses();
            while (list.hasMoreElements()) {
               InetAddress address = (InetAddress)list.nextElement();
               if (includeLoopback || !address.isLoopbackAddress()) {
                  count++;
               }
            }
         }
      } catch (java.net.SocketException exc) {
         exc.printStackTrace();
      }
      return count;
   }

}
