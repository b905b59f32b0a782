/**
 * Marks the remote DMT package with export version 1.0 for bnd.
 */
@Version("1.0")
package com.zalnoren.mbs.services.remote.dmt;

import aQute.bnd.annotation.Version;
