package com.calralia.office.tools.logging;

public enum ELogFramework {
    /** commons-logging over slf4j and logback */
    E_STD
}
