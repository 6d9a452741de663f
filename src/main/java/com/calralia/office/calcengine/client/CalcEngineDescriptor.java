package com.calralia.office.calcengine.client;

/**
 * Says which calc engine a client reaches and where.
 */
public class CalcEngineDescriptor {

    public ECalcEngineMode m_eMode = null;

    public String m_sHost = null;

    public int m_nPort = 0;
}
