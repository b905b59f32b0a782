package com.zalnoren.mbs.services.remote;

/**
 * RemoteServiceConstants is the base of the configuration keys of the remote services.
 */
public interface RemoteServiceConstants {
}
