/*
 * Load-tests a local redirect server by sending many packet requests. start points a new Redirect
 * at a fixed local URL and then calls sendTestPackets seven times. Each call starts a
 * BackgroundTask that sends 1000 ProvideResPacketRequests carrying a 32 KB zero-filled buffer and
 * prints success or the error code for each packet. All the tasks share the redirect and serverUrl
 * fields.
 */
package qnext.client.redirect.request;

import com.zalrelix.utility.BackgroundTask;

import java.net.URL;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;

public class StressTestClient {
    Redirect redirect=null;
    URL serverUrl=null;

    private void sendTestPackets() {
        new BackgroundTask("provideResourceBackground",false) {
            @Override
            public void performTask() {
                byte[] data=new byte[32768];
                ServerResponse response;
                ProvideResPacketRequest request;
                // Each task sends 1000 × 32,768 = 32,768,000 bytes, or 229,376,000 bytes across
                // the seven tasks.
                for(int x=0;x<1000;x++) {
                    // Only the packet index x changes between requests; every other argument is
                    // fixed.
                    request = new ProvideResPacketRequest(redirect,serverUrl,1000,2,123,456,-1,"abcd","image/jpeg",data,x,false,200,(long) 32768);
                    response = request.execute();
                    if(response.getErrorCode() == 1)
                        System.out.println("success sending packet " + x);
                    else
                        System.out.println("ERROR " + response.getErrorCode() + " sending packet " + x);
                }
            };
        }.start();		
    }

    public void start() {
        String localServer="http://localhost:8080/qnext/redirect";
        redirect=new Redirect();
        redirect.setServer(localServer);
        serverUrl=null;
        // If the URL cannot be parsed, serverUrl stays null and the tasks are still started.
        try {
            serverUrl=new URL(localServer);
        } catch(Exception ex) {
            
        }
        sendTestPackets();
        sendTestPackets();
        sendTestPackets();
        sendTestPackets();
        sendTestPackets();
        sendTestPackets();
        sendTestPackets();
    }
    
    public static final void main(String args[]) {
        StressTestClient app=new StressTestClient();
        app.start();
    }    
}
