/*
 * Adapts a service object to RemoteService so that a JSON-RPC call can run one of its public
 * methods by reflection. handleRequest first searches for a method whose name and parameter count
 * fit and whose JSON parameters convert. The search looks only at classes whose names appear in
 * interfaces, reached from the target's class through its interfaces and public member classes. A
 * per-call State carries the chosen Method and the converted arguments from the search to the
 * invoke. When nothing fits, resolveMethodNotFound builds a typed signature for the error. With
 * security on, both steps run through PrivilegedRunner, which calls back into dispatchPrivileged
 * with FIND_METHOD or RESOLVE_METHOD.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.Marshaller;
import com.zalnoren.mbs.services.remote.json.MarshallingContext;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The RemoteServiceWraper is used to wrap those
 * services that are registered as remote. It provides
 * a common interface for services that want to be
 * remote ones. 
 * 
 */
public class RemoteServiceWraper implements RemoteService, PrivilegedDispatcher{

  /**
   * Read once at class load; an unset property defaults to "true", and any value other than
   * exactly "true" turns the typed not-found message off.
   */
  private static final boolean METHOD_NOT_FOUND_RESOLVE_PARAMETERS = 
    "true".equals ( PropertyUtils.getProperty(null, "mbs.remote.json.methodNotFound.resolveParameters", "true")); 
  /**
   * Also read once at class load; when set, a not-found error says whether a method of that name
   * exists with other arguments.
   */
  private static final boolean METHOD_NOT_FOUND_ANNOUNCE_BAD_PARAMETERS = 
    PropertyUtils.getBoolean(null, "mbs.remote.json.methodNotFound.announceBadParameters");  
  private final Object target;
  private final String[] interfaces;
  private final Log log;
  private final RemoteServicesTracker rst;
  private final boolean security;
  private final boolean passSessionMap;
  private final Object marshallerPid;
  /**
   * Methods matched by earlier calls, searched and appended under their own lock; consulted before
   * the class's methods only when caching is on.
   */
  private final List methods = new ArrayList();
  /**
   * Codes handed to PrivilegedRunner and passed back to dispatchPrivileged to pick the step to
   * run.
   */
  private final static int FIND_METHOD = 1;
  private final static int RESOLVE_METHOD = 2;
  /**
   * Creates a RemoteServiceWraper.
   * 
   * @param target
   *          the target service object. Must not be
   *          <code>null</code>
   * @param interfaces
   *          the remote interfaces to be exposed.
   */
  public RemoteServiceWraper(Object target, 
		  String[] interfaces, 
		  Object marshallerPid, 
		  boolean passSessionMap, 
		  RemoteServicesTracker rst,
		  Log log,
		  boolean security) {
    this.target = target;
    this.interfaces = interfaces;
    this.marshallerPid = marshallerPid;
    this.passSessionMap = passSessionMap;
    this.log = log;
    this.rst = rst;
    this.security = security;
  }

  /**
   * This method lookups a specific method (and its
   * arguments) between the exported remote services and
   * then invokes it.
   * 
   * @param method
   *          the requested method.
   * @param params
   *          the arguments of the requested method.
   * @param request
   *          a reference to the HTTP Servlet request -
   *          used for accessing the HTTP session data.
   * @return the method invocation result.
   * @exception InvocationTargetException
   *              whenever the reflection API detects
   *              our of our invoked method throws an
   *              exception.
   * @exception IllegalArgumentException
   *              whenever some argument is invalid.
   * @exception IllegalAccessException
   *              whenever there is some security
   *              exception when invoking the method.
   * @exception RemoteServiceException 
   *              if no matching method is found.
   */
  public final Object handleRequest(String method, JSONArray params, HttpServletRequest request)
          throws InvocationTargetException,
                 IllegalArgumentException,
                 IllegalAccessException, 
                 RemoteServiceException {
    Class clazz = null;
    // A fresh State per call keeps concurrent requests from sharing the matched method and
    // arguments.
    State state = new State();
    if(security) {
      try {
        // Under security an InvocationTargetException from the search is passed on, while any
        // other failure is logged at level 2 or higher and the call returns null as its result.
        clazz = (Class)PrivilegedRunner.doPrivileged(null, this, FIND_METHOD, method, params, request, state);
      } catch (InvocationTargetException t) {
          throw t;
      } catch (Exception t) {
        if (log.getLogLevel() >= 2) {
          log.warning(NLS.fmt(Messages.Json_ERR_METHOD_INVOKE, method, target), t);
        }
        return null;
      }
    } else {
      clazz = findMethod(method, params, request, state);
    }
    // A null class means the search succeeded and filled state.m and state.args; a non-null class
    // is the target's class, handed on to build the error.
    if (clazz == null) {
      return state.m.invoke(target, state.args);
    }
    // With resolving on, the RemoteServiceException carrying the typed signature escapes from
    // here; other failures are logged and fall through to the plain error below.
    if (security) {
      try {
        PrivilegedRunner.doPrivileged(null, this, RESOLVE_METHOD, method, params, clazz, null);
      }catch (RemoteServiceException t) {
          throw t;
      } catch (Exception t) {
        if (log.getLogLevel() >= 2) {
          log.warning(NLS.fmt(Messages.Json_ERR_METHOD_INVOKE, method, target), t);
        }
      }
    } else {
      resolveMethodNotFound(method, params, clazz);
    }
    // This is reached when resolving is disabled or failed without a RemoteServiceException.
    throw new RemoteServiceException(NLS.fmt(Messages.Json_ERR_NO_METHOD, method), RemoteServiceException.METHOD_NOT_FOUND);
  }
  
  /**
   * Returns null on a match and otherwise the target's class, so the caller tells success from
   * failure without a second flag.
   */
  private Class findMethod(String method, JSONArray params, HttpServletRequest request, State state) {
    Class clazz = target.getClass();
    return processClass(clazz, method, params, request, state) ? null : clazz;
  }
  
  /**
   * Example: method "add" with params [1, "x", null] appends "number, ", "string, " and "null, ",
   * trims the last two characters and throws with "add(number, string, null)"; empty or null
   * params give "add()". When the flag is off, it returns without throwing.
   */
  private void resolveMethodNotFound(String method, JSONArray params, Class clazz) throws RemoteServiceException {
    if (METHOD_NOT_FOUND_RESOLVE_PARAMETERS) {
      try {
        StringBuffer strBuff = new StringBuffer(method);
        synchronized (strBuff) {
          strBuff.append('(');
          if (params != null && params.length() > 0) {
            for (int i = 0; i < params.length(); ++i) {
              Object arg = params.get(i);
              String toString;
              if (arg == JSONObject.NULL) {
                toString = "null";
              } else if (arg instanceof Number) {
                toString = "number";
              } else if (arg instanceof String) {
                toString = "string";
              } else if (arg instanceof JSONObject) {
                toString = "object";
              } else if (arg instanceof JSONArray) {
                toString = "array";
              } else {
                // Any other value, such as a Boolean, shows as "? (java.lang.Boolean)".
                toString = "? (" + (arg == null ? "null" : arg.getClass().getName()) + ')';
              }
              strBuff.append(toString).append(", ");
            }
            strBuff.delete(strBuff.length() - 2, strBuff.length());
          }
          strBuff.append(')');
          // The same-name check walks the same interfaces-limited class tree as the search but
          // matches on the name alone.
          throw new RemoteServiceException(
            NLS.fmt(
              METHOD_NOT_FOUND_ANNOUNCE_BAD_PARAMETERS && hasWithTheSameName(clazz, method) ?
                Messages.Json_ERR_BAD_PARAMS : Messages.Json_ERR_NO_METHOD,
              strBuff.toString()
            ),
            RemoteServiceException.METHOD_NOT_FOUND
          );
        }
      } catch (RemoteServiceException e) {
        throw e;
      } catch (Throwable t) {
        // Any other failure while building the message is logged at level 1 or higher and
        // swallowed, leaving handleRequest to throw the plain not-found error.
        if (log.getLogLevel() >= 1) {
          log.error(t.toString(), t);
        }
      }
    }
  }
  
  /**
   * Depth-first: a class whose name is in interfaces is searched first, then each of its
   * interfaces and public member classes in turn, stopping at the first match. Superclasses are
   * not walked, though getMethods still includes inherited public methods.
   */
  private boolean processClass(Class c, String method, JSONArray params, HttpServletRequest request, State state) {
    String cName = c.getName();
    if (contains(interfaces, cName)) {
      if (log.getDebug()) {
        log.debug(NLS.fmt(Messages.Json_DO_CLASS, cName), null);
      }
      // Queried on each call rather than once at class load.
      boolean useCache = PropertyUtils.getBoolean(null, "mbs.remote.json.cacheWrappers");
      // With caching on, a cache hit returns at once. A miss goes on to search c's public methods
      // and then caches the match.
      if (useCache) {
        // The cache is not keyed by class, so a hit can be any method cached on this wrapper
        // before.
        synchronized (methods) {
          if (checkMethod(method, params, request, methods, state)) return true;
        }
      }
      if (checkMethod(method, params, request, Arrays.asList(c.getMethods()), state)) {
        if (useCache) {
          synchronized (methods) {
            // Only a match found among the class's own methods is added, so a cache hit adds
            // nothing.
            methods.add(state.m);
          }
        }
        return true;
      }
    } else if (log.getDebug()) {
      log.debug(NLS.fmt(Messages.Json_SKIP_CLASS, cName), null);
    }
    // Walked even when this class is not exported, so exported interfaces deeper in the tree are
    // still found.
    Class[] classes = c.getInterfaces();
    for (int i = 0; classes != null && i < classes.length; ++i) {
      Class cl = classes[i];
      if (processClass(cl, method, params, request, state)) {
        return true;
      }
    }
    classes = c.getClasses();
    for (int i = 0; classes != null && i < classes.length; ++i) {
      Class cl = classes[i];
      if (processClass(cl, method, params, request, state)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * A candidate fits when its name matches and its parameter count, less one for the session slot,
   * equals the JSON count. With passSessionMap on, foo(Map, String) fits params ["x"] because 2 -
   * 1 = 1. The first candidate whose arguments convert wins; a conversion failure is logged and
   * the next one is tried.
   */
  private boolean checkMethod(String method, JSONArray params, HttpServletRequest request, Collection methodsList, State state) {
    int additionalParam = passSessionMap ? 1 : 0;
    int paramsLen = params != null ? params.length() : 0;
    if (methodsList == null || methodsList.isEmpty()) return false;
    Iterator iter = methodsList.iterator();
    while (iter.hasNext()) {
      // Set for each candidate in turn, so state.m is meaningful only when this method returns
      // true.
      state.m = (Method)iter.next();
      Class[] types = state.m.getParameterTypes();
      if (!state.m.getName().equals(method) || types.length - additionalParam != paramsLen) continue;
      if (log.getDebug()) {
        log.debug(NLS.fmt(Messages.Json_METHOD_INVOKE, method), null);
      }
      try {
        mapMethodParams(method, params, request, types, state);
        return true;
      } catch (Throwable t) {
        if (log.getLogLevel() >= 2) {
          log.warning(NLS.fmt(Messages.Json_ERR_METHOD_INVOKE, method, target), t);
        }
        continue;
      }
    }
    return false;
  }
  
  /**
   * The introspector is looked up by this service's marshaller PID; when there is none, a null
   * marshaller and context go to Introspector.map.
   */
  private void mapMethodParams(String methodName, JSONArray params, HttpServletRequest request, Class[] types, State state) throws Throwable {
    Introspector introspector = rst.getIntrospector(marshallerPid);
    Marshaller marshaller = introspector == null ? null : introspector.marshaller;
    MarshallingContext ctx = introspector == null ? null : introspector.ctx;
    state.args = Introspector.map(passSessionMap, params, types, log, marshaller, ctx);
    if (log.getDebug()) {
      log.debug(NLS.fmt(Messages.Json_METHOD_PARAMS_OK, methodName), null);
    }
    if (passSessionMap) {
      // Slot 0 is overwritten with a snapshot of the HTTP session attributes, the extra parameter
      // that checkMethod counts.
      state.args[0] = populateSessionParams(request);
    }
  }

  private Map populateSessionParams(HttpServletRequest request) {
    // getSession() with no argument creates a session when the request has none.
    HttpSession session = request.getSession();
    Enumeration attrNames = session.getAttributeNames();
    Hashtable result = new Hashtable(5);
    while (attrNames.hasMoreElements()) {
      String name = (String)attrNames.nextElement();
      result.put(name, session.getAttribute(name));
    }
    return result;
  }
  
  /**
   * Matches by identity or equals; a null array matches nothing.
   */
  private static boolean contains(Object[] s, Object data) {
    for (int i = 0; s != null && i < s.length; ++i) {
      if (s[i] == data || s[i].equals(data)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Walks the same tree as processClass, but for each exported class it checks declared methods of
   * any visibility and any parameter count, by name only.
   */
  private boolean hasWithTheSameName(Class c, String method) {
    String cName = c.getName();
    if (contains(interfaces, cName)) {
      Method[] methods = c.getDeclaredMethods();
      for (int j = 0; methods != null && j < methods.length; ++j) {
        Method m = methods[j];
        if (m.getName().equals(method)) {
          return true;
        }
      }
    }
    Class[] classes = c.getInterfaces();
    for (int i = 0; classes != null && i < classes.length; ++i) {
      Class cl = classes[i];
      if (hasWithTheSameName(cl, method)) {
        return true;
      }
    }
    classes = c.getClasses();
    for (int i = 0; classes != null && i < classes.length; ++i) {
      Class cl = classes[i];
      if (hasWithTheSameName(cl, method)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Per-call result of the search: the matched method and its converted arguments.
   */
  private static final class State {
    Method m;
    Object[] args;
  }
  /**
   * Unpacks the four generic arguments for the step named by code; FIND_METHOD returns
   * findMethod's class or null, and any other code returns null.
   */
  public Object dispatchPrivileged(int code, Object l1, Object l2, Object l3, Object l4) throws RemoteServiceException {
    if (code == FIND_METHOD) {
      return findMethod((String)l1, (JSONArray)l2, (HttpServletRequest)l3, (State)l4);
    } else if (code == RESOLVE_METHOD) {
      resolveMethodNotFound((String)l1, (JSONArray)l2, (Class)l3);
    }
    return null;
  }
}
