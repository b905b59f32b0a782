/*
 * Stand-in for the maker's platform API, which no registry serves.
 */
package com.zalnoren.mbs.services.platform;

/**
 * The state of the platform: 100 is running; MessageHandler names the other codes.
 */
public interface PlatformState {

	public int getPlatformState();
}
