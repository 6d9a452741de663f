/*
 * JAX-RS provider that writes a CalcEngineHttpEntity as one JSON object in UTF-8. Its key
 * constants are shared with CalcEngineHttpEntityReader, so both sides agree on the layout. The
 * error code goes in under its enum name. The payload, the error text and each event field appear
 * only when not null. The event is nested under "clipboard-event" only when the entity has one,
 * e.g. {"error":"E_NONE","payload":"..."}.
 */
package com.calralia.office.calcengine.client;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

/**
 * Writes a CalcEngineHttpEntity as one JSON object in UTF-8.
 */
@Provider
@Produces("application/json")
public class CalcEngineHttpEntityWriter implements MessageBodyWriter<CalcEngineHttpEntity> {

    /**
     * Changing any of these keys breaks the reading of bodies written with the old ones.
     */
    public static final String KEY_ERROR = "error";
    public static final String KEY_PAYLOAD = "payload";
    public static final String KEY_ERROR_TEXT = "error-text";
    public static final String KEY_CLIPBOARD_EVENT = "clipboard-event";
    public static final String KEY_USER_SESSION = "user-session";
    public static final String KEY_CLIPBOARD_HANDLE = "clipboard-handle";
    public static final String KEY_SOURCE_SELECTION = "source-selection";
    public static final String KEY_TARGET_SELECTION = "target-selection";
    public static final String KEY_COPY_OPERATIONS = "copy-operations";
    public static final String KEY_PASTE_OPERATIONS = "paste-operations";

    @Override
    public boolean isWriteable(final Class<?> aType, final Type aGenericType, final Annotation[] lAnnotations, final MediaType aMediaType) {
        return CalcEngineHttpEntity.class.isAssignableFrom(aType);
    }

    @Override
    public long getSize(final CalcEngineHttpEntity aEntity, final Class<?> aType, final Type aGenericType,
        final Annotation[] lAnnotations, final MediaType aMediaType) {
        // -1 tells the JAX-RS runtime that the length is not known in advance, so the runtime
        // works it out from what is written.
        return -1;
    }

    @Override
    public void writeTo(final CalcEngineHttpEntity aEntity, final Class<?> aType, final Type aGenericType,
        final Annotation[] lAnnotations, final MediaType aMediaType, final MultivaluedMap<String, Object> lHeaders,
        final OutputStream aStream) throws IOException, WebApplicationException {
        final JSONObject aJSON = new JSONObject();
        // org.json writes an enum value as its quoted name. A null error makes put remove the key,
        // which the reader reads back as E_NONE.
        aJSON.put(KEY_ERROR, aEntity.getError());
        // The payload is JSON text stored as a string value, so it travels escaped, e.g.
        // "payload":"{\"a\":1}", and is not nested as an object.
        aJSON.putOpt(KEY_PAYLOAD, aEntity.getJSONPayload());
        aJSON.putOpt(KEY_ERROR_TEXT, aEntity.getErrorText());
        final CalcEngineClipBoardEvent aEvent = aEntity.getClipboardEvent();
        if (aEvent != null) {
            // Selections and operations are also kept as strings, in the same escaped form as the
            // payload.
            final JSONObject aEventJSON = new JSONObject();
            aEventJSON.putOpt(KEY_USER_SESSION, aEvent.sUserSession);
            aEventJSON.putOpt(KEY_CLIPBOARD_HANDLE, aEvent.sClipboardHandle);
            aEventJSON.putOpt(KEY_SOURCE_SELECTION, aEvent.sSourceSelectionJSON);
            aEventJSON.putOpt(KEY_TARGET_SELECTION, aEvent.sTargetSelectionJSON);
            aEventJSON.putOpt(KEY_COPY_OPERATIONS, aEvent.sCopyOperationsJSON);
            aEventJSON.putOpt(KEY_PASTE_OPERATIONS, aEvent.sPasteOperationsJSON);
            aJSON.put(KEY_CLIPBOARD_EVENT, aEventJSON);
        }
        // The whole object is built in memory and written in one go. The stream is left open for
        // the runtime that owns it.
        aStream.write(aJSON.toString().getBytes(StandardCharsets.UTF_8));
    }
}
