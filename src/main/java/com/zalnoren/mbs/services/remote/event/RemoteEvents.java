package com.zalnoren.mbs.services.remote.event;

/**
 * Represents the services needed for event subscribing through remote
 * communication mechanism.
 */
public interface RemoteEvents {

	/**
	 * 
	 * The name of the property which specifies the priority of the event
	 * handler. <br>
	 * This property must be specified as follows:
	 * com.zalnoren.mbs.services.remote.event.handlerPriority=98 99 95 <br>
	 * space separated priorities for each of the handlers.
	 */
	public static final String EVENT_HANDLER_PRIORITY_PROPERTY = "mbs.events.handlerPriority";
	/**
	 * System property form of the handler priority setting, and the name used in the example
	 * above. Its value is space separated, one priority per handler. For example, "98 99 95" gives
	 * the first handler 98, the second 99 and the third 95.
	 */
	public static final String EVENT_HANDLER_PRIORITY_SYS_PROPERTY = "com.zalnoren.mbs.services.remote.event.handlerPriority";

	/**
	 * <p>
	 * Subscribe for events.
	 * </p>
	 * 
	 * <p>
	 * When the events are are no longer needed the subscription should be
	 * removed with {@link #unsubscribe(String)}.
	 * </p>
	 * 
	 * @param topics
	 *            the topics in which are registered the handlers.
	 * @param filter
	 *            the filter of the event parameters.
	 * @return unique identifier for the subscription needed for polling of
	 *         events.
	 */
	public String subscribe(String topics, String filter)
			throws RemoteEventsException;

	/**
	 * <p>
	 * Subscribe for events from multiple topics within a single subscription.
	 * </p>
	 * 
	 * <p>
	 * When the events are are no longer needed the subscription should be
	 * removed with {@link #unsubscribe(String)}.
	 * </p>
	 * 
	 * @param topics
	 *            the topics in which are registered the handlers.
	 * @param filter
	 *            the filter of the event parameters.
	 * @return unique identifier for the subscription needed for polling of
	 *         events.
	 */
	public String subscribe(String[] topics, String filter)
			throws RemoteEventsException;

	/**
	 * <p>
	 * Subscribe for events from multiple topics each with its own filter within
	 * a single subscription.
	 * </p>
	 * 
	 * <p>
	 * When the events are are no longer needed the subscription should be
	 * removed with {@link #unsubscribe(String)}.
	 * </p>
	 * 
	 * @param params
	 *            an array with models containing the subscription parameters
	 *            for a topic.
	 * @return unique identifier for the subscription needed for polling of
	 *         events.
	 */
	public String subscribe(SubscriptionParams[] params)
			throws RemoteEventsException;

	/**
	 * <p>
	 * Polls the subscription for events.
	 * </p>
	 * 
	 * @param subscriptionID
	 *            the identifier of the subscription.
	 * @return the event data.
	 */
	public Object[] poll(String subscriptionID) throws RemoteEventsException;

	/**
	 * <p>
	 * Polls the subscription for events, waiting up to the given timeout.
	 * </p>
	 * 
	 * @param subscriptionID
	 *            the identifier of the subscription.
	 * @return the event data.
	 */
	public Object[] longPoll(String subscriptionID, int timeout)
			throws RemoteEventsException;

	/**
	 * Removes the subscription for the specified events.
	 */
	public void unsubscribe(String subscriptionId);

}
