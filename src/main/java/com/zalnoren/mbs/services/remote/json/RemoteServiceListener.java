package com.zalnoren.mbs.services.remote.json;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Listener for completed remote invocations via the remote service gateway
 * endpoint. This service may be registered in order to receive notifications
 * about request dispatches, including response transmission failures and
 * generated exception responses.
 * <p>
 * The individual local invocation parameters and the return values are not
 * exposed during remote invocation. These details may be useful for performing
 * management and analytics over the client - server communication for the
 * remote services provided by an OSGi service gateway
 * 
 * @ThreadSafe
 */
@ConsumerType
public interface RemoteServiceListener
{
  /**
   * Service property for declaring the target PID of the service in the remote 
   * service gateway device for which this listener is interested in.
   */
  String PID = "pid";

  /**
   * Service property for declaring the target module name of the service in the remote
   * service gateway device for which this listener is interested in. This may be used for
   * cases, where there is no associated service instance PID for the invoked remote service.
   */
  String MODULE = "module";
  
  /**
   * Service property for declaring the target method name of the service in the remote 
   * service gateway device for which this listener is interested in.
   */
  String METHOD = "method";
  
  /**
   * Service property for declaring a custom non-standard filter for this listener.
   */
  String FILTER = "filter";
  
  /**
   * Called after a response has been sent to the client.
   * 
   * @param responseData a snapshot of the invocation details that generated the
   *                     response
   */
  void responseSent(JsonRPCData responseData);

  /**
   * Called after a response from a request was produced but not sent to the client.
   * 
   * @param responseData a snapshot of the invocation details that generated the
   *                     unsent response
   * @param cause        the problem that prevented the response from being sent
   */
  void responseSendingFailed(JsonRPCData responseData, java.lang.Exception cause);
}
