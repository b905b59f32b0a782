package com.zalnoren.mbs.services.remote.json;

import java.util.Arrays;

/**
 * A snapshot of a specific JSON-RPC invocation. This includes the
 * {@link #pid() PID} of the Service Instance and the information about the
 * invoked method: {@link #module() module}, {@link #method() method},
 * {@link #params() parameters} and the returned result.
 *
 */
public final class JsonRPCData
{

  /**
   * Only the constructor assigns these fields.
   */
  private String pid;
  private String module;
  private String method;
  private Object[] params;
  private Object result;

  /**
   * Constructs new JSON-RPC data holder for specific JSON-RPC invocation to remote 
   * service instance.
   * 
   * @param remoteServiceInstancePid the remote service instance PID or 
   * <code>null</code> if the invoked service implementation is not a Service Instance.
   * @param remoteServiceModule the name of the remote service module
   * @param remoteServiceMethod the remote service method 
   * @param parameters the parameters of the invocation
   * @param returnedResult the result value returned as result of the invocation
   */
  public JsonRPCData(String remoteServiceInstancePid, String remoteServiceModule, String remoteServiceMethod, Object[] parameters, Object returnedResult)   {
    pid = remoteServiceInstancePid;
    module = remoteServiceModule;
    method = remoteServiceMethod;
    // The array is stored as passed, without a copy, so later changes by the caller show up in
    // this snapshot.
    params = parameters;
    result = returnedResult;
  }

  /**
   * Gets the PID of the invoked Service Instance, or <code>null</code> if the
   * invoked service implementation is not a Service Instance.
   * 
   * @return the invoked Service Instance PID, or <code>null</code> if none.
   */
  public String pid()
  {
    return pid;
  }

  /**
   * Gets the name of the invoked remote service, which distinguishes the
   * namespace for the {@link #method() method} invocation. The format of this
   * string depends on the format used for the service enpoint.
   * 
   * @return the invoked remote service identifier.
   */
  public String module()
  {
    return module;
  }

  /**
   * Gets the invoked remote service method name.
   * 
   * @return the name of the invoked remote service method.
   */
  public String method()
  {
    return method;
  }
  
  /**
   * Gets the parameters of the invocation.
   * 
   * @return the invocation parameters.
   */
  public Object[] params()
  {
    // Returns the stored array itself, so writes to it change what later readers and toString see.
    return params;
  }

  /**
   * Gets the result returned from the invoked remote service method. The return
   * value is {@link Object}, which may be <code>null</code> for methods that
   * are declared as <code>void</code>.
   * 
   * @return the result returned from the service reference for the associated
   *         invocation, or <code>null</code>.
   */
  public Object result()
  {
    return result;
  }

  public String toString()
  {
    // Arrays.asList lists each parameter rather than the array's identity, and needs params to be
    // non-null. A null pid, module, method or result prints as "null".
    return "JSON-RPC {" + pid + ": " + module + '/' + method + '(' + Arrays.asList(params) + ") -> " + result + '}';
  }
}
