/*
 * Records three calls into one file: an execute round trip, an execute whose request is not a
 * string, and a copy that ends in an error. It then prints the folder through verifyFiles and
 * checks what reached stdout. The printed text pairs each request with the response or error
 * recorded after it. A copy request built as handle, separator and selection comes out as two
 * named lines.
 */
package com.calralia.office.calcengine.client.impl;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The recorded-operations file tool reads back what was recorded, errors included.
 */
public class CalcEngineRecordedFileTest {

    @Test
    public void verifyFilePrintsResponsesAndErrors() throws Exception {
        // The file sits alone in a fresh temp directory because verifyFiles is handed the
        // directory, not the file.
        final File aFile = new File(Files.createTempDirectory("ce-recording").toFile(), "doc1" + CalcEngineRecordedFile.EXTENSION);
        final CalcEngineRecordedFile aRecord = new CalcEngineRecordedFile();
        aRecord.setFile(aFile);
        aRecord.create();
        aRecord.recordRequest(CalcEngineRecordedFile.OP_EXECUTE, "{\"operations\":[1]}");
        aRecord.recordResponse(CalcEngineRecordedFile.OP_EXECUTE, "{\"operationCount\":1}");
        // A non-string request is printed in its string form, here "42".
        aRecord.recordRequest(CalcEngineRecordedFile.OP_EXECUTE, 42);
        aRecord.recordResponse(CalcEngineRecordedFile.OP_EXECUTE, "{}");
        aRecord.recordRequest(CalcEngineRecordedFile.OP_COPY, "cb1" + CalcEngineRecordedFile.CLIPBOARDEVENT_SEPARATOR + "{\"start\":[0,0]}");
        // An error takes the response slot and is printed as the exception's toString, class name
        // and message.
        aRecord.recordError(CalcEngineRecordedFile.OP_COPY, new IllegalStateException("engine gone"));

        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        final PrintStream aStdOut = System.out;
        // Captures stdout as UTF-8 for the checks; finally puts the real System.out back even if
        // verifyFiles throws.
        System.setOut(new PrintStream(aOut, true, "UTF-8"));
        try {
            CalcEngineRecordedFile.verifyFiles(aFile.getParentFile());
        } finally {
            System.setOut(aStdOut);
        }
        final String sPrinted = aOut.toString(StandardCharsets.UTF_8.name());
        assertTrue(sPrinted, sPrinted.contains("request = {\"operations\":[1]}\nresponse = {\"operationCount\":1}"));
        assertTrue(sPrinted, sPrinted.contains("request = 42\nresponse = {}"));
        assertTrue(sPrinted, sPrinted.contains("clipboard-handle = cb1\nsource-selection = {\"start\":[0,0]}"));
        assertTrue(sPrinted, sPrinted.contains("response = java.lang.IllegalStateException: engine gone"));
    }
}
