// Stand-in for Gluon Charm Down's LifecycleService (Charm Down plugins are not served by the registry), written from the project's calls.
package com.gluonhq.charm.down.plugins;

/**
 * Life cycle of the application.
 */
public interface LifecycleService {

    /** Ends the application. */
    void shutdown();
}
