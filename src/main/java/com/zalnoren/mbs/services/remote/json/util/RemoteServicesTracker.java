/*
 * Keeps a live registry of exported remote services and of Marshaller services, fed by two
 * ServiceTrackers opened in the constructor whose customizers call the add and remove methods
 * here. A request resolves a PID with getRemoteServiceRef, then gets or lazily builds the callable
 * through getRemoteService, and the wrappers it builds ask getIntrospector for the converter tied
 * to their marshaller PID. Reads and writes of the four maps happen under the static SYNC lock,
 * while getService and ungetService run outside it. Once stop sets closed, the add and remove
 * callbacks change nothing.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.Marshaller;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

class RemoteServicesTracker implements RemoteServiceConstants {
  /**
   * Matches any service that has service.exported.interfaces set, whatever its value.
   */
  private static final String RS_FILTER = "(service.exported.interfaces=*)";
  
  /**
   * Static, so every tracker instance in the class loader shares this lock.
   */
  private static final Object SYNC = new Object();
  
  /**
   * PID to the ServiceReference of the exported service; several PIDs may point at one reference.
   */
  final Map remoteServiceRefs = new HashMap();
  
  /**
   * ServiceReference to the RemoteService built for it, filled lazily by getRemoteService.
   */
  final Map remoteServices = new HashMap();
  
  /**
   * Marshaller PID to its ServiceReference; only String PIDs are stored.
   */
  final Map marshallers = new HashMap();
  
  /**
   * Marshaller PID to the Introspector built from that marshaller, filled lazily by
   * getIntrospector.
   */
  final Map introspectors = new HashMap();
  
  private ServiceTracker remoteServicesTracker;
  
  private ServiceTracker marshallersTracker;
  
  private final BundleContext context;
  
  private final Log log;
  
  private final boolean security;
  
  private boolean closed = false;
  
  /**
   * Creates a new RemoteServicesTracker.
   */
  
  public RemoteServicesTracker(BundleContext context, Log log, boolean security) {
    this.context = context;
    this.log = log;
    this.security = security;
    closed = false;
    
    // create remote services tracker
    try {
      // The filter is a constant, so the syntax exception is not expected; opening replays already
      // registered services through the customizer.
      remoteServicesTracker = new ServiceTracker(context, context.createFilter(RS_FILTER),
              new RSCustomizer(this));
      remoteServicesTracker.open();
    } catch (InvalidSyntaxException ignore) {
      // cannot happen
    }
    
    // create marshallers tracker
    marshallersTracker = new ServiceTracker(context, Marshaller.class.getName(),
            new MarshallersCustomizer(this));
    marshallersTracker.open();
  }
  
  /**
   * The maps are cleared under the lock before the trackers close, so removal callbacks fired by
   * close find closed set and return early.
   */
  public void stop() {
    synchronized (SYNC) {
      closed = true;
      remoteServiceRefs.clear();
      remoteServices.clear();
      marshallers.clear();
    }
    if (remoteServicesTracker != null) {
      remoteServicesTracker.close();
      remoteServicesTracker = null;
    }
    if (marshallersTracker != null) {
      marshallersTracker.close();
      marshallersTracker = null;
    }
  }
  
  /**
   * service.pid may be a String, a String[] or a Collection of Strings, and every PID maps to this
   * reference. A later service with the same PID replaces the earlier mapping, which removing the
   * earlier service leaves in place, and any other type is rejected.
   */
  boolean addRemoteService(ServiceReference reference) {
    // A rejected reference returns false, which tells the ServiceTracker not to track it.
    if (Util.isSupportedRemoteService(reference, log)) {
      Object pid = reference.getProperty("service.pid");
      synchronized (SYNC) {
        if (closed) return false; // bundle stopped!
        if (pid instanceof String) {
          remoteServiceRefs.put(pid, reference);
          if (log.getDebug()) {
            log.debug(NLS.fmt(Messages.EXPORTED_REMOTE_SVC, pid), null);
          }
        } else if (pid instanceof String[]) {
          String[] pids = (String[])pid;
          for (int i = 0; i < pids.length; ++i) {
            remoteServiceRefs.put(pids[i], reference);
            if (log.getDebug()) {
              log.debug(NLS.fmt(Messages.EXPORTED_REMOTE_SVC, pids[i]), null);
            }
          }
        } else if (pid instanceof Collection) {
          Collection pids = (Collection)pid;
          Iterator i = pids.iterator();
          while (i.hasNext()) {
            String s = (String)i.next();
            remoteServiceRefs.put(s, reference);
            if (log.getDebug()) {
              log.debug(NLS.fmt(Messages.EXPORTED_REMOTE_SVC, s), null);
            }
          }
        } else return false;
        return true;
      }
    }
    return false;
  }
  
  /**
   * The two-argument remove drops a PID only while it still maps to this reference, so a newer
   * service that took over the PID stays registered.
   */
  void removeRemoteService(ServiceReference reference) {
    Object pid = reference.getProperty("service.pid");
    synchronized (SYNC) {
      if (closed) return; // bundle stopped!
      if (pid instanceof String) {
        remoteServiceRefs.remove(pid, reference);
      } else if (pid instanceof String[]) {
        String[] pids = (String[])pid;
        for (int i = 0; i < pids.length; ++i) {
          remoteServiceRefs.remove(pids[i], reference);
        }
      } else if (pid instanceof Collection) {
        Collection pids = (Collection)pid;
        Iterator i = pids.iterator();
        while (i.hasNext()) {
          remoteServiceRefs.remove(i.next(), reference);
        }
      }
      remoteServices.remove(reference);
    }
    // Released outside the lock.
    context.ungetService(reference);
  }
  
  /**
   * A marshaller whose PID is not a single String is not tracked.
   */
  boolean addMarshaller(ServiceReference sRef) {
    Object pid = sRef.getProperty("service.pid");
    if (pid instanceof String) {
      synchronized (SYNC) {
        if (closed) return false; // bundle stopped!
        marshallers.put(pid, sRef);
        return true;
      }
    }
    return false;
  }
  
  void removeMarshaller(ServiceReference sRef) {
    Object pid = sRef.getProperty("service.pid");
    synchronized (SYNC) {
      if (closed) return; // bundle stopped!
      marshallers.remove(pid, sRef);
      // Dropping the introspector makes the next getIntrospector rebuild it from whatever
      // marshaller then holds the PID.
      introspectors.remove(pid);
    }
    context.ungetService(sRef);
  }
  
  public ServiceReference getRemoteServiceRef(String pid) {
    synchronized (SYNC) {
      return (ServiceReference)remoteServiceRefs.get(pid);
    }
  }
  
  /**
   * A cached wrapper is returned at once; otherwise the service is fetched outside the lock and
   * used directly when it already is a RemoteService, or wrapped.
   */
  public RemoteService getRemoteService(ServiceReference toGet, String pid) {
    synchronized (SYNC) {
      RemoteService service = (RemoteService)remoteServices.get(toGet);
      if (service != null) return service; // assume present in 'remoteServiceRefs' as well
    }
    Object service = context.getService(toGet);
    if (service != null) {
      RemoteService rservice = null;
      if (service instanceof RemoteService) {
        rservice = (RemoteService)service;
      } else {
        Object interfacesVal = toGet
                .getProperty("service.exported.interfaces");
        // A single String becomes a one-element array, and "*" alone means every objectClass name
        // is exposed.
        String[] interfaces = interfacesVal instanceof String ? new String[] { (String)interfacesVal }
                : (String[])interfacesVal;
        if (interfaces.length == 1 && "*".equals(interfaces[0])) {
          interfaces = (String[])toGet
                  .getProperty("objectClass");
        }
        
        // The session map is passed whenever that property is present, whatever its value.
        rservice = new RemoteServiceWraper(service, interfaces, toGet
        		.getProperty(MARSHALLING_PID), toGet
        		.getProperty(REMOTE_SESSION_ARGUMENTS_ENABLED) != null, this, log, security);
      }
      synchronized (SYNC) {
        // Rechecked because the lock was released: if the PID was removed or now maps to another
        // reference, null is returned and nothing is cached.
        if (remoteServiceRefs.get(pid) != toGet) return null; // not present or superseeded by another ref.
        remoteServices.put(toGet, rservice);
        return rservice;
      }
    }
    return null;
  }
  
  /**
   * The request object is changed in place and returned.
   */
  public JSONObject listMethods(JSONObject rpcCall) {
    // Method names from each service's remote.exported.methods are appended to a "result" array,
    // empty when none lists any, once per service whatever its number of PIDs. A String adds one
    // name and a String[] adds each element.
    rpcCall.remove("params");
    synchronized (SYNC) {
      try {
        rpcCall.put("result", new JSONArray());
        for (Iterator refs = new HashSet(remoteServiceRefs.values()).iterator(); refs.hasNext(); ) {
          ServiceReference ref = (ServiceReference)refs.next();
          Object _methods = ref.getProperty(CONFIG_EXPORTED_METHODS);
          if (_methods instanceof String) {
            rpcCall.append("result", _methods);
            continue;
          } else 
            if (_methods instanceof String[]) {
              String[] m = (String[])_methods;
              for (int i = 0; i < m.length; ++i) {
                rpcCall.append("result", m[i]);
              }
            }
        }
      } catch (Throwable e) {
        // A failure is recorded in rpcCall as INTERNAL_ERROR, and names appended before it stay in
        // the result.
        Util.appendError(rpcCall, RemoteServiceException.INTERNAL_ERROR, null, e);
      }
    }
    return rpcCall;
  }
  
  /**
   * Returns the cached introspector for the PID, or builds one on a miss when a marshaller is
   * registered under it; with no marshaller the result is null.
   */
  public Introspector getIntrospector(Object pid) {
    ServiceReference mRef = null;
    Introspector introspector = null;
    synchronized (SYNC) {
      introspector = (Introspector)introspectors.get(pid);
      if (introspector == null) // no introspector yet -> try obtain one
      mRef = (ServiceReference)marshallers.get(pid);
    }
    if (mRef != null) {
      Marshaller marshaller = (Marshaller)context.getService(mRef);
      introspector = new Introspector(marshaller, log);
      synchronized (SYNC) {
        // If the marshaller went away while the introspector was built, the new one is discarded
        // and the service released.
        if (marshallers.get(pid) == null) introspector = null; // superseeded
        else introspectors.put(pid, introspector);
      }
      if (introspector == null) context.ungetService(mRef);
    }
    return introspector;
  }
}
