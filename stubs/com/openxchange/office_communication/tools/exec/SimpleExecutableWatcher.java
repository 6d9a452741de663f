// Stand-in for the office_communication library's output watcher (written from its callers here).
package com.openxchange.office_communication.tools.exec;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Counts its latch down at the first output line that holds one of its watch points.
 */
public class SimpleExecutableWatcher implements Consumer<String> {

    private SimpleExecutableWatcher(final CountDownLatch aLatch, final String[] lWatchPoints) {
        m_aLatch = aLatch;
        m_lWatchPoints = lWatchPoints;
    }

    public static SimpleExecutableWatcher create(final CountDownLatch aLatch, final String... lWatchPoints) {
        return new SimpleExecutableWatcher(aLatch, lWatchPoints);
    }

    @Override
    public void accept(final String sLine) {
        for (final String sWatchPoint : m_lWatchPoints) {
            if (sLine.contains(sWatchPoint)) {
                m_aLatch.countDown();
                return;
            }
        }
    }

    private final CountDownLatch m_aLatch;
    private final String[] m_lWatchPoints;
}
