package com.zalrelix.eim.service.addressbook.sync;

import com.zalrelix.comm.http.IHttpResponseClient;

/**
 * Hears how a SOAP request posted with SoapClient ended: the reply, whatever its status, or the
 * error that kept it from arriving.
 */
public abstract class SoapResponseHandler {

   abstract void onResponse(IHttpResponseClient response);

   abstract void onError(Throwable error);

   /**
    * The status and body of a reply, for the log.
    */
   String getResponseText(IHttpResponseClient response) {
      return response.getStatusCode() + " " + response.getStatusMessage() + " "
              + SoapClient.readBody(response);
   }
}
