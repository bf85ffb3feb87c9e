/*
 * Callback contract for an mDNS service being resolved or removed, each receiving the JmDNS
 * ServiceEvent.
 */
package ch.schiller.schillerlink.mdns;

import javax.jmdns.ServiceEvent;

public interface IServiceObserver {
    void serviceResolved(ServiceEvent serviceEvent);

    void serviceRemoved(ServiceEvent serviceEvent);
}
