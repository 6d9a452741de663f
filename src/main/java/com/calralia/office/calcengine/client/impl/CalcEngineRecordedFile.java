/*
 * Records calc-engine calls as a plain-text log of lines and reads them back. recordRequest
 * appends the operation key, operation name, request key and serialized request. recordResponse or
 * recordError then appends a key and a serialized payload, so a request followed by its result
 * forms the six-line group impl_readItem expects. getFirst resets the shared line cursor and
 * getNext moves it forward; both read from lines loaded once from either the file or a stream and
 * rebuild each group as (op, request, response). Static helpers pack clipboard events into
 * "handle%|%selection" strings and print recordings for inspection.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.openxchange.office_communication.tools.common.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

// ====================================================================================================================

public class CalcEngineRecordedFile{

    // ================================================================================================================

    // configuration for file format
    public final static String EXTENSION = ".ops";
    public final static String ENCODING = "utf-8";
    /**
     * Each record call adds its lines to the end of the file, so earlier records are kept across
     * calls and across runs that reuse the same file.
     */
    public final static boolean APPEND = true;
    public final static String LINE_ENDING = "\n";

    // different lines
    public final static String KEY_OP = "operation";
    public final static String KEY_REQUEST = "request";
    public final static String KEY_RESPONSE = "response";
    public final static String KEY_ERROR = "error";
    public final static String OP_EXECUTE = "op_execute";
    public final static String OP_COPY = "op_copy";
    public final static String OP_PASTE = "op_paste";

    /**
     * parse splits at the first occurrence, so a handle must not contain this text while the
     * selection JSON after it may.
     */
    public final static String CLIPBOARDEVENT_SEPARATOR = "%|%";

    // ================================================================================================================

    public CalcEngineRecordedFile()
            throws Exception
    {
    }

    // ================================================================================================================

    public void setFile(File aFile)
    		throws Exception
    {
        // A set file is used both for recording and for reading, and it wins over a stream in
        // mem_FileContent; once content is cached, a new file is not reread.
        m_aFile = aFile;
    }

    public void setFile(InputStream aStream)
    		throws Exception
    {
        // Used only for reading; the record methods always write to m_aFile, so an instance given
        // only a stream can replay but not record.
        m_aStream = aStream;
    }

    public void create()
            throws Exception
    {
        // createNewFile does nothing when the file already exists, so an existing recording is not
        // cleared and new records append to it.
        m_aFile.createNewFile();
    }

    /**
     * Each write opens and closes the file through FileUtils, so there is nothing to release; a
     * stream given to setFile(InputStream) is not closed here.
     */
    public void close()
            throws Exception
    {
    }

    // ================================================================================================================

    public <T extends Serializable> void recordRequest(String sOp, T aData)
            throws Exception
    {
        // map the object to string
        String sData = SerializationUtils.mapObject2String(aData);

        // write to file
        List<String> lLines = new ArrayList<String>();
        // These four lines open an item; impl_readItem expects the two lines from recordResponse
        // or recordError to follow directly.
        lLines.add(KEY_OP);
        lLines.add(sOp);
        lLines.add(KEY_REQUEST);
        lLines.add(sData);
        FileUtils.writeLines(m_aFile, ENCODING, lLines, LINE_ENDING, APPEND);
    }

    public <T extends Serializable> void recordResponse(String sOp, T aData)
            throws Exception
    {
        // map the object to string
        String sData = SerializationUtils.mapObject2String(aData);

        // write to file
        List<String> lLines = new ArrayList<String>();
        // The operation name is not written again; the item's op line comes from the preceding
        // recordRequest.
        lLines.add(KEY_RESPONSE);
        lLines.add(sData);
        FileUtils.writeLines(m_aFile, ENCODING, lLines, LINE_ENDING, APPEND);
    }

    public void recordError(String sOp, Throwable aError)
            throws Exception
    {
        // map the object to string
        String sData = SerializationUtils.mapObject2String(aError);

        // write to file
        List<String> lLines = new ArrayList<String>();
        // An error takes the fifth slot under KEY_ERROR; the reader accepts it in place of
        // KEY_RESPONSE and returns the deserialized Throwable as the item's response.
        lLines.add(KEY_ERROR);
        lLines.add(sData);
        FileUtils.writeLines(m_aFile, ENCODING, lLines, LINE_ENDING, APPEND);
    }

    // ================================================================================================================

    public Triple<String, Object, Object> getFirst()
            throws Exception
    {
        // Resetting the shared cursor restarts replay from the top; getNext continues from
        // wherever the previous read stopped.
        m_nActLine.setValue(0);
        return impl_readItem(m_nActLine);
    }

    public Triple<String, Object, Object> getNext()
            throws Exception
    {
        return impl_readItem(m_nActLine);
    }

    // ================================================================================================================

    private Triple<String, Object, Object> impl_readItem(MutableInt nIndex)
            throws Exception
    {
        List<String> lLines = mem_FileContent();

        // end of list reached ?
        if( nIndex.intValue() >= lLines.size())
            return null;

        // get all items
        String sOpKey = lLines.get(nIndex.intValue());
        // The cursor moves six lines per item, but the end check above tests only the first line,
        // so the recording must hold whole groups of six.
        nIndex.increment();
        String sOp = lLines.get(nIndex.intValue());
        nIndex.increment();
        String sRequestKey = lLines.get(nIndex.intValue());
        nIndex.increment();
        String sRequest = lLines.get(nIndex.intValue());
        nIndex.increment();
        String sResponseKey = lLines.get(nIndex.intValue());
        nIndex.increment();
        String sResponse = lLines.get(nIndex.intValue());
        nIndex.increment();

        // validate the items
        Validate.isTrue(StringUtils.equals(sOpKey, KEY_OP), "KEY_OP not valid.");
        Validate.isTrue(StringUtils.equals(sRequestKey, KEY_REQUEST), "KEY_REQUEST not valid.");
        // Either key is accepted in the fifth line, and the returned item does not say which one
        // was found.
        Validate.isTrue(StringUtils.equals(sResponseKey, KEY_RESPONSE) || StringUtils.equals(sResponseKey, KEY_ERROR), "KEY_RESPONSE not valid.");
        // Only the op and request lines must be non-empty; the response line is not checked.
        Validate.notEmpty(sOp, "Miss operation.");
        Validate.notEmpty(sRequest, "Miss request.");

        // Reverses mapObject2String from the record methods.
        Object aRequest = SerializationUtils.mapString2Object(sRequest);
        Object aResponse = SerializationUtils.mapString2Object(sResponse);
        Triple<String, Object, Object> aItem = Triple.of(sOp, aRequest, aResponse);

        return aItem;
    }


    // ================================================================================================================

    public static Pair<String, String> parsePasteRequest(String sRequest)
            throws Exception
    {
        // Example: "h7%|%{"r":1}" gives ("h7", "{"r":1}"); without the separator "h7" gives ("h7",
        // "") because substringAfter returns an empty string, and null input gives (null, null).
        String sHandle = StringUtils.substringBefore(sRequest, CLIPBOARDEVENT_SEPARATOR);
        String sSelection = StringUtils.substringAfter(sRequest, CLIPBOARDEVENT_SEPARATOR);
        Pair<String, String> lParts = Pair.of(sHandle, sSelection);
        return lParts;
    }

    public static String constructPasteRequest(CalcEngineClipBoardEvent aEvent)
            throws Exception
    {
        // Builds "handle%|%targetJSON"; StringBuffer writes the text "null" for a null field, and
        // that text comes back from parsing as the string "null".
        StringBuffer sRequest = new StringBuffer(256);
        sRequest.append(aEvent.sClipboardHandle);
        sRequest.append(CLIPBOARDEVENT_SEPARATOR);
        sRequest.append(aEvent.sTargetSelectionJSON);
        return sRequest.toString();
    }

    public static Pair<String, String> parseCopyRequest(String sRequest)
            throws Exception
    {
        // Same splitting as parsePasteRequest; only the meaning of the right part differs, here
        // the source selection.
        String sHandle = StringUtils.substringBefore(sRequest, CLIPBOARDEVENT_SEPARATOR);
        String sSelection = StringUtils.substringAfter(sRequest, CLIPBOARDEVENT_SEPARATOR);
        Pair<String, String> lParts = Pair.of(sHandle, sSelection);
        return lParts;
    }

    public static String constructCopyRequest(CalcEngineClipBoardEvent aEvent)
            throws Exception
    {
        // Same layout as constructPasteRequest but carries the source selection, matching
        // parseCopyRequest.
        StringBuffer sRequest = new StringBuffer(256);
        sRequest.append(aEvent.sClipboardHandle);
        sRequest.append(CLIPBOARDEVENT_SEPARATOR);
        sRequest.append(aEvent.sSourceSelectionJSON);
        return sRequest.toString();
    }

    // ================================================================================================================

    public static void verifyFiles(File aFolder)
    	    throws Exception
    {
        File[] lFiles = aFolder.listFiles();
        // no such folder: nothing was recorded
        if (lFiles == null)
            return;
        // Files are verified in the order listFiles returns them; an exception from one file stops
        // the rest.
        for(File aFile : lFiles)
	        verifyFile(aFile);
    }

    public static void verifyFile(File aFile)
	    throws Exception
    {
        System.out.println("##### verify file '" + aFile.getAbsolutePath() + "' =======================");
        
        // A new reader per file gives each file its own cursor and line cache.
        CalcEngineRecordedFile aVerify = new CalcEngineRecordedFile();
        aVerify.setFile(aFile);

        // An empty file prints "<null>"; getNext then also returns null, so the loop body never
        // runs.
        Triple<String, Object, Object> aItem = aVerify.getFirst();
        System.out.println(toHumanReadableString(aItem));
        while( (aItem =  aVerify.getNext()) != null )
            System.out.println(toHumanReadableString(aItem));
    }

    public static String toHumanReadableString(Triple<String, Object, Object> aItem)
        throws Exception
    {
        if( aItem == null )
            return "<null>";

        // extract items
        String sOp =  aItem.getLeft();
        // String.valueOf turns a null request or response into "null" instead of failing.
        String sRequest =  String.valueOf(aItem.getMiddle());
        String sResponse =  String.valueOf(aItem.getRight());

        // create output as string
        StringBuffer sString = new StringBuffer(256);

        sString.append(KEY_OP);
        sString.append(" = ");
        sString.append(sOp);
        sString.append(LINE_ENDING);

        // Execute requests are printed as they are, copy and paste requests are split into handle
        // and selection, and any other op name throws, which also stops verifyFile.
        if( StringUtils.equals(sOp, OP_EXECUTE))
        {
            sString.append(KEY_REQUEST);
            sString.append(" = ");
            sString.append(aItem.getMiddle());
            sString.append(LINE_ENDING);
        }
        else if( StringUtils.equals(sOp, OP_COPY ))
        {
            Pair<String, String> lParts =  parseCopyRequest(sRequest);
            sString.append("clipboard-handle");
            sString.append(" = ");
            sString.append(lParts.getLeft());
            sString.append(LINE_ENDING);

            sString.append("source-selection");
            sString.append(" = ");
            sString.append(lParts.getRight());
            sString.append(LINE_ENDING);
        }
        else if( StringUtils.equals(sOp, OP_PASTE ))
        {
            Pair<String, String> lParts =  parsePasteRequest(sRequest);
            sString.append("clipboard-handle");
            sString.append(" = ");
            sString.append(lParts.getLeft());
            sString.append(LINE_ENDING);

            sString.append("target-selection");
            sString.append(" = ");
            sString.append(lParts.getRight());
            sString.append(LINE_ENDING);
        }
        else
            throw new UnsupportedOperationException("Support for op '" + sOp + "' not implemented.");

        // The response line is printed for every supported op; an error item shows its Throwable's
        // toString.
        sString.append(KEY_RESPONSE);
        sString.append(" = ");
        sString.append(sResponse);
        sString.append(LINE_ENDING);

        return sString.toString();
    }

    // ================================================================================================================

    private List<String> mem_FileContent()
            throws Exception
    {
        // Later reads reuse the cached lines; changing the file or stream afterwards has no
        // effect.
        if(m_aFileContent != null)
            return m_aFileContent;

        // A set file is preferred over a set stream; with neither set, reading fails with an
        // IOException.
        if(m_aFile != null)
            m_aFileContent = FileUtils.readLines(m_aFile, ENCODING);
        else if(m_aStream != null)
            m_aFileContent = IOUtils.readLines(m_aStream, ENCODING);
        else
            throw new IOException("No file nor any stream content defined.");

        return m_aFileContent;
    }

    // ================================================================================================================

    public static void main(String[] lArgs)
	    throws Exception
	{
		// Verifies every recording found in this fixed folder.
		File aFolder = new File("/tmp/ce-recording");
		verifyFiles(aFolder);
	}

    // ================================================================================================================

    private File m_aFile = null;
    private InputStream m_aStream = null;  
    private List<String> m_aFileContent = null;
    /**
     * Holds the index of the next line to read; shared by getFirst and getNext.
     */
    private MutableInt m_nActLine = new MutableInt(0);
}
