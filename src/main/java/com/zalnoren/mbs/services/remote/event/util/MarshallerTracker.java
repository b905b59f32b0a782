/*
 * Tracks OSGi Marshaller services that carry an event.topics property, and maps each event topic
 * to an Introspector wrapping the first marshaller whose topics match it. The ServiceTracker
 * callbacks keep the mRefs and marshallers lists in step and drop cached introspectors of a
 * changed or removed marshaller. findIntrospector caches hits in mMap and misses in mNullsMap,
 * stamped with the modified counter. All of this state is guarded by the lock on the marshallers
 * list, and after close every lookup returns the default introspector, which has no marshaller.
 */
package com.zalnoren.mbs.services.remote.event.util;

import com.zalnoren.mbs.services.remote.json.Marshaller;
import com.zalnoren.mbs.services.remote.json.util.Introspector;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class MarshallerTracker implements
		ServiceTrackerCustomizer<Marshaller, Marshaller> {

	BundleContext bc;

	Log log;

	ServiceTracker<Marshaller, Marshaller> mTracker;

	/**
	 * Index i of this list and of marshallers holds a reference and the service obtained from it,
	 * so every add or remove must touch both lists at the same index.
	 */
	List<ServiceReference<Marshaller>> mRefs = new ArrayList<ServiceReference<Marshaller>>();

	List<Marshaller> marshallers = new ArrayList<Marshaller>();

	Map<String, Introspector> mMap = new HashMap<String, Introspector>();

	// topics without a matching marshaller, mapped to the modification count at lookup time
	Map<String, Integer> mNullsMap = new HashMap<String, Integer>();

	Introspector defaultIntrospector;

	/**
	 * Incremented for each added or modified marshaller; a cached miss is trusted only while its
	 * stamp equals this value.
	 */
	int modified;

	boolean closed = false;

	public MarshallerTracker(BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
		this.defaultIntrospector = new Introspector(null, log);
		this.closed = false;
		this.mTracker = new ServiceTracker<Marshaller, Marshaller>(bc,
				Marshaller.class.getName(), this);
		this.mTracker.open();
	}

	public void close() {
		synchronized (marshallers) {
			mRefs.clear();
			marshallers.clear();
			mMap.clear();
			mNullsMap.clear();
			closed = true;
		}
		// Called after closed is set and outside the lock, so the removedService callbacks it
		// triggers release each service and then return early.
		mTracker.close();
	}

	public Marshaller addingService(ServiceReference<Marshaller> reference) {
		String[] topics;

		// Returning null tells the ServiceTracker not to track services that lack a non-empty
		// event.topics array.
		if ((topics = (String[]) reference
				.getProperty("event.topics")) != null
				&& topics.length > 0) {
			Marshaller m = bc.getService(reference);
			if (m != null) {
				synchronized (marshallers) {
					// A service that arrives after close is released at once instead of being
					// stored.
					if (closed) {
						bc.ungetService(reference);
						return null;
					}
					mRefs.add(reference);
					marshallers.add(m);
					modified++;
				}
				return m;
			}
		}

		return null;
	}

	public void modifiedService(ServiceReference<Marshaller> reference,
			Marshaller service) {
		String[] topics = (String[]) reference.getProperty("event.topics");
		if (topics == null || topics.length == 0) {
			// Untracked like in addingService; the tracker calls removedService.
			mTracker.remove(reference);
			return;
		}
		synchronized (marshallers) {
			if (closed) {
				return;
			}
			// The topics may have changed, so this service's cached introspectors are dropped, and
			// modified is bumped to invalidate cached misses.
			removeIntrospectors(service);
			modified++;
		}
	}

	public void removedService(ServiceReference<Marshaller> reference,
			Marshaller service) {
		bc.ungetService(reference);
		synchronized (marshallers) {
			if (closed) {
				return;
			}
			// Matched by identity, and the same index is removed from mRefs so the two lists stay
			// aligned.
			for (int i = 0; i < marshallers.size(); i++) {
				if (marshallers.get(i) == service) {
					marshallers.remove(i);
					mRefs.remove(i);
					break;
				}
			}
			removeIntrospectors(service);
		}
	}

	void removeIntrospectors(Marshaller service) {
		String topic;

		for (Iterator<String> keys = mMap.keySet().iterator(); keys.hasNext();) {
			topic = keys.next();
			Introspector i = mMap.get(topic);
			if (i.getMarshaller() == service) {
				keys.remove();
			}
		}
	}

	public Introspector findIntrospector(String topic) {
		Introspector introspector = null;

		synchronized (marshallers) {
			if (closed) {
				return defaultIntrospector;
			}

			introspector = mMap.get(topic);
			if (introspector != null) {
				return introspector;
			}

			// A miss stored at modified 3 is answered with the default while modified is still 3;
			// once an addition makes it 4, the entry is dropped and the scan runs again.
			Integer modI = mNullsMap.get(topic);
			if (modI != null) {
				if (modI.intValue() == modified) {
					return defaultIntrospector;
				}
				mNullsMap.remove(topic);
			}

			String[] topics;
			String mTopic;
			// The first match in tracking order wins, so when two marshallers claim a topic, the
			// one added earlier serves it.
			for (int i = 0; i < marshallers.size(); i++) {
				ServiceReference<Marshaller> mRef = mRefs.get(i);
				topics = (String[]) mRef
						.getProperty("event.topics");
				for (int j = 0; j < topics.length; j++) {
					mTopic = topics[j];
					if (topic.equals(mTopic)
							|| (mTopic.charAt(mTopic.length() - 1) == '*' && topic
									.regionMatches(0, mTopic, 0,
											mTopic.length() - 1))) {
						mMap.put(topic, introspector = new Introspector(
								marshallers.get(i), log));
						// When present, the optional Boolean property mbs.json.decapitalize.beans
						// is passed on to the new introspector.
						Boolean fixBeans = (Boolean) mRef
								.getProperty("mbs.json.decapitalize.beans");
						if (fixBeans != null) {
							introspector.setFixBeans(fixBeans.booleanValue());
						}
						break;
					}
				}
				if (introspector != null) {
					break;
				}
			}

			if (introspector == null) {
				mNullsMap.put(topic, new Integer(modified));
			}
		}

		return introspector != null ? introspector : defaultIntrospector;
	}
}
