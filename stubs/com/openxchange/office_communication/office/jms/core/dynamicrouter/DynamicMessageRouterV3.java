// Stand-in for the office_communication library's dynamic message router (written from its callers
// here): there is one calc engine server, so every document goes to the configured in-queue.
package com.openxchange.office_communication.office.jms.core.dynamicrouter;

import com.calralia.office.calcengine.client.CalcEngineConfig;

/**
 * Names the queue that serves a document handle.
 */
public class DynamicMessageRouterV3 {

    private DynamicMessageRouterV3() {
    }

    public static DynamicMessageRouterV3 create() throws Exception {
        return new DynamicMessageRouterV3();
    }

    public String route(final String sDocHandle) throws Exception {
        return CalcEngineConfig.get().getInQueue();
    }
}
