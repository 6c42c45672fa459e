/*
 * Answers queued requests on a background thread. start spawns a worker that, holding this
 * object's lock, passes each pending request to ResponseFactory.handleRequest, collects every
 * returned response and clears the queue. drainResponses takes the same lock to return and empty
 * the collected list, so a caller never sees half a batch. sendOperatorInfo runs separately: one
 * HTTP GET with fixed headers on its own thread.
 */
package com.game.VGirl3;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.al.game.events.GameContext;
import com.al.game.events.HttpClient;

public class ResourceQueue extends HttpClient {

	public ResourceQueue(String name) {
		super(name);
	}

	public synchronized void start() {
		(new Thread() {
			
			public void run() {
				// The worker locks the queue itself. It therefore runs only after start releases
				// the lock, and drainResponses is held off while it works.
				synchronized (ResourceQueue.this) {
					for(int i = 0; i < pendingRequests.size(); i++) {
						GameContext[] resp=ResponseFactory.handleRequest((GameContext) pendingRequests.elementAt(i));
						if(resp!=null) {
							for(int j = 0 ; j < resp.length ; j++) {
								responses.addElement(resp[j]);
							}
						}
					}
					pendingRequests.removeAllElements();
				}
			}
			
		}).start(); 

	}

	public synchronized GameContext[] drainResponses() {
		GameContext[] responseArray = new GameContext[responses.size()];
		responses.copyInto(responseArray);
		responses.removeAllElements();
		return responseArray;
	}
	
	public void sendOperatorInfo() {
		(new Thread() {
			// fire-and-forget request; the response is ignored
			public void run() {
				HttpConnection c=null;
				try {
					String dispatchUrl="http://dev.service.example/vboynostream/index.jsp";
					c=(HttpConnection)Connector.open(dispatchUrl);
					String contentType="application/binary";
					String accept="application/binary";
					String connect="close";
					c.setRequestProperty("Content-Type", contentType);
					c.setRequestProperty("Accept", accept);
					c.setRequestProperty("Connection", connect);
					c.setRequestProperty("Operator", "German VGirl3.0");
					// Reading the response code sends the request. Errors are ignored, and the
					// connection is closed in finally.
					c.getResponseCode();
				} catch (Exception e) {
				} finally {
					try {
						c.close(); c=null;
					} catch (Exception ex) {}
				}
			}
			
		}).start(); 
	}
	
}
