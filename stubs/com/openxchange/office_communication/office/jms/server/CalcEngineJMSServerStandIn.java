// Stand-in for the calc engine JMS server the JMS clients talk to (a separate server, not part of
// this project): it answers on the in-queue by running each request on a native calc engine
// client.
package com.openxchange.office_communication.office.jms.server;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.openxchange.office_communication.jms.core.plain.EErrorCode;
import com.openxchange.office_communication.jms.core.plain.JMSClientBase;
import com.openxchange.office_communication.office.jms.messages.CalcEngineMessageBean;
import com.openxchange.office_communication.office.jms.messages.ECalcEngineMethod;
import com.openxchange.office_communication.office.jms.messages.ECalcEngineResult;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the configured in-queue and answers each CalcEngineMessageBean on its reply queue,
 * under the same correlation id, with the outcome of one native calc engine client.
 */
public class CalcEngineJMSServerStandIn {

    private static final Logger LOG = LoggerFactory.getLogger(CalcEngineJMSServerStandIn.class);

    public synchronized void start() throws Exception {
        final CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
        aDesc.m_eMode = ECalcEngineMode.E_NATIVE;
        m_iEngine = CalcEngineClientFactory.getDirect(aDesc);

        m_aConnection = JMSClientBase.newConnectionFactory().createConnection();
        final Session aSession = m_aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final MessageProducer aReplies = aSession.createProducer(null);
        aSession.createConsumer(aSession.createQueue(CalcEngineConfig.get().getInQueue()))
                .setMessageListener(aMessage -> impl_answer(aSession, aReplies, aMessage));
        m_aConnection.start();
    }

    public synchronized void stop() throws Exception {
        m_aConnection.close();
        m_iEngine.dispose();
    }

    private void impl_answer(final Session aSession, final MessageProducer aReplies, final Message aMessage) {
        try {
            final CalcEngineMessageBean aRequest = (CalcEngineMessageBean) ((ObjectMessage) aMessage).getObject();
            final ObjectMessage aReply = aSession.createObjectMessage(impl_run(aRequest));
            aReply.setJMSCorrelationID(aMessage.getJMSCorrelationID());
            aReplies.send(aMessage.getJMSReplyTo(), aReply);
        } catch (Exception ex) {
            LOG.error("Answering a calc engine request failed.", ex);
        }
    }

    /**
     * Copy and paste arrive as E_EXECUTE_OPERATION with their JSON in the body, so three methods
     * cover every request.
     */
    private CalcEngineMessageBean impl_run(final CalcEngineMessageBean aRequest) {
        final CalcEngineMessageBean aResponse = new CalcEngineMessageBean();
        final ECalcEngineMethod eMethod = aRequest.getMethod();
        final String sDocHandle = aRequest.getDocHandle();
        aResponse.setMethod(eMethod);
        aResponse.setDocHandle(sDocHandle);
        aResponse.setErrorCode(EErrorCode.E_OK);

        try {
            if (eMethod == ECalcEngineMethod.E_CREATE_DOCUMENT) {
                m_iEngine.createDocument(sDocHandle);
            } else if (eMethod == ECalcEngineMethod.E_DESTROY_DOCUMENT) {
                m_iEngine.destroyDocument(sDocHandle);
            } else if (eMethod == ECalcEngineMethod.E_EXECUTE_OPERATION) {
                final StringBuffer sResultJSON = new StringBuffer();
                final ECalcEngineError eError = m_iEngine.executeOperation(sDocHandle, (String) aRequest.getBody(), sResultJSON);
                if (eError == ECalcEngineError.E_DOCUMENT_LOST) {
                    aResponse.setErrorCode(EErrorCode.E_CUSTOM);
                    aResponse.setBody(ECalcEngineResult.E_UNKNOWN_HANDLE);
                } else if (eError != ECalcEngineError.E_NONE) {
                    throw new Exception("Engine failed with '" + eError + "'.");
                } else {
                    aResponse.setBody(sResultJSON.toString());
                }
            } else {
                throw new UnsupportedOperationException("No support for '" + eMethod + "'.");
            }
        } catch (Exception ex) {
            LOG.error("Running '" + eMethod + "' on '" + sDocHandle + "' failed.", ex);
            aResponse.setErrorCode(EErrorCode.E_GENERAL_ERROR);
        }
        return aResponse;
    }

    private ICalcEngineClient m_iEngine = null;

    private Connection m_aConnection = null;
}
