/*
 * Holds the English text of every log line and error message that the JSON remote-call code
 * formats, as public string constants on an NLS subclass. Templates with {0}, {1} or {2}
 * placeholders are filled by NLS.fmt at the call site, as RemoteServiceWraper does with a method
 * name and a target object. The class declares only these constants and a private constructor.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {

  /**
   * Dotted base name inside this class's own package; each constant below still carries its
   * English text as its initializer.
   */
  public static final String BUNDLE_NAME = "com.zalnoren.mbs.services.remote.json.util.messages"; //$NON-NLS-1$
  public static final String LOCALE = "" ;
  /**
   * Private so the class serves only as a holder of static constants.
   */
  private Messages() {
    //do not instantiate
  }

  /**
   * {0} is the value that could not be turned into a JSON array; D_CONVERT_JO is its JSON-object
   * twin.
   */
  public static final String D_CONVERT_JA = "Cant' convert to JSONArray: {0}"; //$NON-NLS-1$

  /**
   * Each ERR_PS_ constant names one platform state and takes no arguments; ERR_PS_UNKNOWN instead
   * ends in a colon with no placeholder, so nothing is substituted into it.
   */
  public static final String ERR_PS_VALIDATING = "Cannot Execute in Platform State VALIDATING"; //$NON-NLS-1$

  public static final String Json_DO_CLASS = "Processing exported class '{0}'"; //$NON-NLS-1$

  public static final String ERR_MISSING_REG_PROP = "Mandatory property '{0}' not set on service {1}"; //$NON-NLS-1$

  /**
   * Filled with the method name and the target service object, so the object's toString appears in
   * the text.
   */
  public static final String Json_ERR_METHOD_INVOKE = "Error invoking method {0} on object {1}"; //$NON-NLS-1$

  public static final String WARN_J5 = "Can't initialize the Java5 JSON marshaller"; //$NON-NLS-1$

  public static final String ERR_PS_RESTORING = "Cannot Execute in Platform State RESTORING"; //$NON-NLS-1$

  public static final String WARN_SETTER = "Can't find setter for property {0} in type {1}"; //$NON-NLS-1$

  public static final String MULTICALL = "Processing multi-call request"; //$NON-NLS-1$

  public static final String Json_METHOD_PARAMS_OK = "Parameters for method '{0}' converted successfully"; //$NON-NLS-1$

  public static final String ERR_PS_STARTING = "Cannot Execute in Platform State STARTING"; //$NON-NLS-1$

  /**
   * {0} is the raw method value that does not follow the ServicePid/Method form.
   */
  public static final String ERR_METHOD_SPEC = "The syntax of JSON-RCP 'method' is invalid! Expected <ServicePid>/<Method>, got {0}"; //$NON-NLS-1$

  public static final String ERR_PS_UPDATING = "Cannot Execute in Platform State UPDATING"; //$NON-NLS-1$

  /**
   * Chosen over Json_ERR_NO_METHOD only when the same name exists with other arguments; {0} then
   * holds a built signature such as add(number, string).
   */
  public static final String Json_ERR_BAD_PARAMS = "Method '{0}' not found (has methods with same name but with different arguments)"; //$NON-NLS-1$

  public static final String WARN_INSTANTIATE = "Exception instantiating {0} "; //$NON-NLS-1$

  public static final String Json_SKIP_CLASS = "Ignoring class '{0}' - not exported!"; //$NON-NLS-1$

  public static final String ERR_PROCESSING_METHOD = "Error while processing method {0}, error code: {1}"; //$NON-NLS-1$

  public static final String WARN_CL = "Exception loading class {0} "; //$NON-NLS-1$

  public static final String ERR_PS_BACKUPING = "Cannot Execute in Platform State BACKING UP"; //$NON-NLS-1$

  public static final String ERR_PS_BUSY = "Cannot Execute in Platform State BUSY"; //$NON-NLS-1$

  public static final String WARN_SERIALIZE = "Exception serializing {0}"; //$NON-NLS-1$

  public static final String ERR_PS_STOPPING = "Cannot Execute in Platform State STOPPING"; //$NON-NLS-1$

  public static final String ERR_NO_METHOD = "No 'method' specified"; //$NON-NLS-1$

  public static final String EXPORTED_REMOTE_SVC = "Exported remote service with PID: {0}"; //$NON-NLS-1$

  public static final String ERR_PS_INITIALIZING = "Cannot Execute in Platform State INITIALIZING"; //$NON-NLS-1$

  public static final String Json_METHOD_INVOKE = "Found method '{0}' with the same number of parameters. Invoking..."; //$NON-NLS-1$

  public static final String ERR_INTR = "Error initializing Introspector!"; //$NON-NLS-1$

  public static final String ERR_VERSION = "Invalid version only '2.0' is allowed"; //$NON-NLS-1$

  public static final String ERR_PARSE = "Cannot parse request"; //$NON-NLS-1$

  public static final String BAD_PROP = "Bad type for the remote.exported.methods.ignorePlatformState property in service {0} "; //$NON-NLS-1$

  /**
   * Ends in a colon with no placeholder, like ERR_PS_UNKNOWN.
   */
  public static final String ERR_NO_SERV = "Cannot find Module/Service with PID:"; //$NON-NLS-1$

  public static final String ERR_PS_UNKNOWN = "Cannot Execute in Platform State:"; //$NON-NLS-1$

  public static final String EXC_BAD_DATA = "The JSON data '{0}' cannot be deserialized to an object of type {1}"; //$NON-NLS-1$

  public static final String ERR_INVALID_REG_PROP = "Invalid '{0}' property! Not String[]. Service: {1}"; //$NON-NLS-1$

  public static final String WARN_BEAN = "Exception creating bean instance for {0}"; //$NON-NLS-1$

  public static final String ERR_NOT_ALLOWED = "Not allowed!"; //$NON-NLS-1$

  public static final String D_CONVERT_JO = "Cant' convert to JSONObject: {0}"; //$NON-NLS-1$

  public static final String Json_ERR_NO_METHOD = "Method '{0}' not found"; //$NON-NLS-1$

  public static final String WARN_GETTER = "Exception invoking getter {0} on {1}"; //$NON-NLS-1$

  /**
   * Takes three arguments in order: the property name, the unrecognized option, then the service.
   */
  public static final String ERR_UNKN_REG_PROP = "Invalid '{0}' property! Unrecognized option: {1}. Service: {2}"; //$NON-NLS-1$
}
