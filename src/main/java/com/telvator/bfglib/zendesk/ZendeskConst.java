package com.telvator.bfglib.zendesk;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ZendeskConst {
    /** Format of the install time sent with a support request. */
    public static final SimpleDateFormat BFG_INSTALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
}
