package com.zalrelix.utility;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Addresses of this machine.
 */
public class NetworkHosts {

   /**
    * The first IPv4 address of an interface that is up and not a loopback; the loopback address
    * when there is none.
    */
   public InetAddress localHost() {
      try {
         Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
         while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface ni = (NetworkInterface)interfaces.nextElement();
            if (!ni.isUp() || ni.isLoopback()) {
               continue;
            }
            Enumeration addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
               InetAddress address = (InetAddress)addresses.nextElement();
               if (address instanceof Inet4Address) {
                  return address;
               }
            }
         }
      } catch (Exception exc) {
         // fall through to the loopback
      }
      return InetAddress.getLoopbackAddress();
   }

   /**
    * "192.168.0.12" gives {192,168,0,12}. Missing parts are 0.
    */
   public static int[] ipStringToInts(String address) {
      int[] out = new int[4];
      String[] parts = address.trim().split("\\.");
      for (int i = 0; i < 4 && i < parts.length && parts[i].trim().length() > 0; i++) {
         out[i] = Integer.parseInt(parts[i].trim());
      }
      return out;
   }

}
