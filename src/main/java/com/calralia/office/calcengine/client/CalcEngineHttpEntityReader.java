/*
 * JAX-RS provider that turns an application/json body into a CalcEngineHttpEntity. It reverses
 * CalcEngineHttpEntityWriter, whose key constants it imports statically. The whole body is read as
 * UTF-8 text and parsed as one JSON object. The clipboard event is rebuilt field by field, and the
 * error code is read back by its enum name.
 */
package com.calralia.office.calcengine.client;

import static com.calralia.office.calcengine.client.CalcEngineHttpEntityWriter.*;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Reads a CalcEngineHttpEntity from the JSON object that CalcEngineHttpEntityWriter writes.
 */
@Provider
@Consumes("application/json")
public class CalcEngineHttpEntityReader implements MessageBodyReader<CalcEngineHttpEntity> {

    @Override
    public boolean isReadable(final Class<?> aType, final Type aGenericType, final Annotation[] lAnnotations, final MediaType aMediaType) {
        return CalcEngineHttpEntity.class.isAssignableFrom(aType);
    }

    @Override
    public CalcEngineHttpEntity readFrom(final Class<CalcEngineHttpEntity> aType, final Type aGenericType,
        final Annotation[] lAnnotations, final MediaType aMediaType, final MultivaluedMap<String, String> lHeaders,
        final InputStream aStream) throws IOException, WebApplicationException {
        // The whole body is buffered first. Text that is not a JSON object makes the JSONObject
        // constructor throw a JSONException, not an IOException.
        final JSONObject aJSON = new JSONObject(IOUtils.toString(aStream, StandardCharsets.UTF_8));
        CalcEngineClipBoardEvent aEvent = null;
        // optJSONObject gives null when the key is missing or holds no object, and the event then
        // stays null.
        final JSONObject aEventJSON = aJSON.optJSONObject(KEY_CLIPBOARD_EVENT);
        if (aEventJSON != null) {
            aEvent = new CalcEngineClipBoardEvent();
            // A null default leaves each missing key null. This matches the writer, which leaves
            // out null fields, so a null field comes back as null.
            aEvent.sUserSession = aEventJSON.optString(KEY_USER_SESSION, null);
            aEvent.sClipboardHandle = aEventJSON.optString(KEY_CLIPBOARD_HANDLE, null);
            aEvent.sSourceSelectionJSON = aEventJSON.optString(KEY_SOURCE_SELECTION, null);
            aEvent.sTargetSelectionJSON = aEventJSON.optString(KEY_TARGET_SELECTION, null);
            aEvent.sCopyOperationsJSON = aEventJSON.optString(KEY_COPY_OPERATIONS, null);
            aEvent.sPasteOperationsJSON = aEventJSON.optString(KEY_PASTE_OPERATIONS, null);
        }
        // The enum is looked up by its exact name, e.g. "E_TIMEOUT". A missing key or a name this
        // enum lacks reads as E_NONE.
        final ECalcEngineError eError = aJSON.optEnum(ECalcEngineError.class, KEY_ERROR, ECalcEngineError.E_NONE);
        // A missing payload or error text comes back as null.
        return new CalcEngineHttpEntity(eError, aJSON.optString(KEY_PAYLOAD, null), aEvent, aJSON.optString(KEY_ERROR_TEXT, null));
    }
}
