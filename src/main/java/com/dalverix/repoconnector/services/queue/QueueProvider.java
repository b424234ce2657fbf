/*
 * Marker for the Startable service that manages the import message queue.
 */
package com.dalverix.repoconnector.services.queue;

import com.dalverix.repoconnector.services.Startable;

public interface QueueProvider extends Startable {
	// marker
}
