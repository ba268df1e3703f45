package qnext.services.api;

/**
 * The local UDP manager as the plug-in APIs hand it out (ClientAPI, PeerMenuAPI getUDPManager).
 * The client holds none: it exchanges its data with peers over their TCP threads, so
 * getUDPManager returns null.
 */
public interface UDPAPI
{
}
