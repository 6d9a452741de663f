/*
 * Keeps one process-wide registry of clipboards keyed by user session, each created on first use
 * by forUser. Every clipboard maps a clipboard handle to the event last stored under it, and its
 * instance methods lock on that clipboard.
 */
package com.calralia.office.calcengine.client;

import java.util.HashMap;
import java.util.Map;

/**
 * One clipboard per user session; it keeps copy events under their clipboard handle.
 */
public class CalcEngineClipBoard {

    private CalcEngineClipBoard() {
    }

    public static CalcEngineClipBoard forUser(final String sUserSession) {
        // Locking the static map makes two threads that ask for the same new session get one
        // shared instance. HashMap also accepts a null session as a key.
        synchronized (m_gClipBoards) {
            CalcEngineClipBoard aClipBoard = m_gClipBoards.get(sUserSession);
            if (aClipBoard == null) {
                aClipBoard = new CalcEngineClipBoard();
                m_gClipBoards.put(sUserSession, aClipBoard);
            }
            return aClipBoard;
        }
    }

    public synchronized void setData(final String sClipboardHandle, final CalcEngineClipBoardEvent aEvent) {
        // A second event under the same handle replaces the first. The stored object is the
        // caller's instance, so later changes to it show up in getData.
        m_lData.put(sClipboardHandle, aEvent);
    }

    public synchronized CalcEngineClipBoardEvent getData(final String sClipboardHandle) {
        // Returns null for a handle that nothing was stored under.
        return m_lData.get(sClipboardHandle);
    }

    private static final Map<String, CalcEngineClipBoard> m_gClipBoards = new HashMap<String, CalcEngineClipBoard>();

    private final Map<String, CalcEngineClipBoardEvent> m_lData = new HashMap<String, CalcEngineClipBoardEvent>();
}
