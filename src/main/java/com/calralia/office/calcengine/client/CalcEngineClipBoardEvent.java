package com.calralia.office.calcengine.client;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One copy or paste between documents: who copies, under which clipboard handle, the selections,
 * and the operations the engine answers with.
 */
public class CalcEngineClipBoardEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public String sUserSession = null;
    public String sClipboardHandle = null;
    public String sSourceSelectionJSON = null;
    public String sTargetSelectionJSON = null;
    public String sCopyOperationsJSON = null;
    public String sPasteOperationsJSON = null;

    /**
     * Copies every field of aOther that is set into this event.
     */
    public void takeOver(final CalcEngineClipBoardEvent aOther) {
        if (aOther == null)
            return;
        if (aOther.sUserSession != null)
            sUserSession = aOther.sUserSession;
        if (aOther.sClipboardHandle != null)
            sClipboardHandle = aOther.sClipboardHandle;
        if (aOther.sSourceSelectionJSON != null)
            sSourceSelectionJSON = aOther.sSourceSelectionJSON;
        if (aOther.sTargetSelectionJSON != null)
            sTargetSelectionJSON = aOther.sTargetSelectionJSON;
        if (aOther.sCopyOperationsJSON != null)
            sCopyOperationsJSON = aOther.sCopyOperationsJSON;
        if (aOther.sPasteOperationsJSON != null)
            sPasteOperationsJSON = aOther.sPasteOperationsJSON;
    }

    /**
     * The engine request for a copy: one "copy" operation on the source selection.
     */
    public static String toJSON4CopyEvent(final CalcEngineClipBoardEvent aEvent) throws Exception {
        final JSONObject aCopy = new JSONObject();
        aCopy.put("name", "copy");
        aCopy.put("clipboardHandle", aEvent.sClipboardHandle);
        aCopy.put("sourceSelection", impl_parse(aEvent.sSourceSelectionJSON));
        return impl_wrap(aCopy);
    }

    /**
     * The engine request for a paste: one "paste" operation on the target selection that carries
     * the operations an earlier copy gave.
     */
    public static String toJSON4PasteEvent(final CalcEngineClipBoardEvent aEvent) throws Exception {
        final JSONObject aPaste = new JSONObject();
        aPaste.put("name", "paste");
        aPaste.put("clipboardHandle", aEvent.sClipboardHandle);
        aPaste.put("targetSelection", impl_parse(aEvent.sTargetSelectionJSON));
        aPaste.put("copyOperations", impl_parse(aEvent.sCopyOperationsJSON));
        return impl_wrap(aPaste);
    }

    @Override
    public String toString() {
        return "CalcEngineClipBoardEvent [user-session=" + sUserSession + ", clipboard-handle=" + sClipboardHandle
            + ", source-selection=" + sSourceSelectionJSON + ", target-selection=" + sTargetSelectionJSON
            + ", copy-operations=" + sCopyOperationsJSON + ", paste-operations=" + sPasteOperationsJSON + "]";
    }

    private static String impl_wrap(final JSONObject aOperation) throws Exception {
        final JSONObject aRequest = new JSONObject();
        aRequest.put("operations", new JSONArray().put(aOperation));
        return aRequest.toString();
    }

    private static Object impl_parse(final String sJSON) throws Exception {
        if (sJSON == null)
            return JSONObject.NULL;
        return new JSONTokener(sJSON).nextValue();
    }
}
