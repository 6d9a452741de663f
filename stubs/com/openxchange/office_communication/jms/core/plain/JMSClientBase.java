// Stand-in for the office_communication library's plain JMS client (written from its callers
// here), on ActiveMQ.
package com.openxchange.office_communication.jms.core.plain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests as ObjectMessages to one queue and waits for the answer with the same
 * correlation id on a temporary response queue of its own.
 */
public class JMSClientBase {

    private static final Logger LOG = LoggerFactory.getLogger(JMSClientBase.class);

    public static final String PROP_BROKER_URL = "office_communication.jms.broker-url";
    public static final String DEFAULT_BROKER_URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";

    /** milliseconds a request waits for its answer, and its time to live on the broker, unless set */
    public static final long DEFAULT_REQUEST_TIMEOUT = 55000;

    public JMSClientBase() {
    }

    /**
     * A factory for the configured broker that trusts the message types this library sends.
     */
    public static ActiveMQConnectionFactory newConnectionFactory() {
        final ActiveMQConnectionFactory aFactory = new ActiveMQConnectionFactory(System.getProperty(PROP_BROKER_URL, DEFAULT_BROKER_URL));
        aFactory.setTrustedPackages(Arrays.asList("java.lang", "java.util", "com.openxchange.office_communication"));
        return aFactory;
    }

    public synchronized void setFullQualifiedRequestQueue(final String sQueue) {
        m_sRequestQueue = sQueue;
    }

    public void setRequestTimeout(final long nTimeout) {
        m_nRequestTimeout = nTimeout;
    }

    public void setTTL(final long nTTL) {
        m_nTTL = nTTL;
    }

    public synchronized void start() throws Exception {
        final Connection aConnection = newConnectionFactory().createConnection();
        m_aConnection = aConnection;

        m_aSendSession = aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        m_aProducer = m_aSendSession.createProducer(m_aSendSession.createQueue(m_sRequestQueue));

        // Answers arrive on their own session, so sending never shares a session with the listener.
        final Session aReceiveSession = aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        m_aResponseQueue = aReceiveSession.createTemporaryQueue();
        aReceiveSession.createConsumer(m_aResponseQueue).setMessageListener(this::impl_onResponse);

        aConnection.start();
    }

    public synchronized void stop() throws Exception {
        m_aConnection.close();
        m_aConnection = null;
        m_aSendSession = null;
        m_aProducer = null;
        m_aResponseQueue = null;
    }

    public synchronized String getResponseQueueName() throws Exception {
        return (m_aResponseQueue == null) ? null : m_aResponseQueue.getQueueName();
    }

    /**
     * Sends aRequest and returns the body of its answer. A request unanswered within the request
     * timeout throws TimeoutException; it expires on the broker after its time to live.
     */
    @SuppressWarnings("unchecked")
    public <T> T requestSynchronous(final Serializable aRequest) throws Exception {
        final long nTimeout = m_nRequestTimeout;
        final String sCorrelationId = UUID.randomUUID().toString();
        final CompletableFuture<Serializable> aAnswer = new CompletableFuture<Serializable>();

        m_lPending.put(sCorrelationId, aAnswer);
        try {
            final long nStart = System.currentTimeMillis();
            synchronized (this) {
                final ObjectMessage aMessage = m_aSendSession.createObjectMessage(aRequest);
                aMessage.setJMSCorrelationID(sCorrelationId);
                aMessage.setJMSReplyTo(m_aResponseQueue);
                m_aProducer.send(aMessage, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, m_nTTL);
            }

            final Serializable aResponse = aAnswer.get(nTimeout, TimeUnit.MILLISECONDS);
            JMSRuntimeStats.recordRequest(System.currentTimeMillis() - nStart);
            return (T) aResponse;
        } finally {
            m_lPending.remove(sCorrelationId);
        }
    }

    private void impl_onResponse(final Message aMessage) {
        try {
            // An answer nobody waits for any more (timed out) is dropped.
            final CompletableFuture<Serializable> aAnswer = m_lPending.get(aMessage.getJMSCorrelationID());
            if (aAnswer != null)
                aAnswer.complete(((ObjectMessage) aMessage).getObject());
        } catch (JMSException ex) {
            LOG.error("Reading a response from '" + m_sRequestQueue + "' failed.", ex);
        }
    }

    private final Map<String, CompletableFuture<Serializable>> m_lPending = new ConcurrentHashMap<String, CompletableFuture<Serializable>>();

    private String m_sRequestQueue = null;

    private volatile long m_nRequestTimeout = DEFAULT_REQUEST_TIMEOUT;

    private volatile long m_nTTL = DEFAULT_REQUEST_TIMEOUT;

    private Connection m_aConnection = null;

    private Session m_aSendSession = null;

    private MessageProducer m_aProducer = null;

    private TemporaryQueue m_aResponseQueue = null;
}
