/*
 * Chooses the client implementation from the descriptor's mode. Native and simulator clients take
 * no address, while the simple HTTP client receives the whole descriptor (host and port) through
 * describeEnvironment. Every other mode, such as E_HTTP, E_JMS or E_AUTOMATIC, throws
 * UnsupportedOperationException.
 */
package com.calralia.office.calcengine.client;

import com.calralia.office.calcengine.client.impl.CalcEngineClientHTTP;
import com.calralia.office.calcengine.client.impl.CalcEngineClientNative;
import com.calralia.office.calcengine.client.impl.CalcEngineClientSimulator;

/**
 * Creates the client that reaches a calc engine in the way a descriptor names.
 */
public class CalcEngineClientFactory {

    private CalcEngineClientFactory() {
    }

    public static ICalcEngineClient getDirect(final CalcEngineDescriptor aDesc) throws Exception {
        // A null mode matches none of the branches and ends in the exception, whose message then
        // reads 'null'.
        final ECalcEngineMode eMode = aDesc.m_eMode;
        if (eMode == ECalcEngineMode.E_NATIVE)
            return CalcEngineClientNative.create();
        if (eMode == ECalcEngineMode.E_SIMULATOR)
            return CalcEngineClientSimulator.create();
        if (eMode == ECalcEngineMode.E_HTTP_CLIENT_SIMPLE) {
            final CalcEngineClientHTTP aClient = CalcEngineClientHTTP.create();
            aClient.describeEnvironment(aDesc);
            return aClient;
        }
        throw new UnsupportedOperationException("No support for mode '" + eMode + "'.");
    }
}
