/*
 * Pairs a list of EvsRoute entries with a transaction id, a message and a result.
 */
package com.zalrafen.shared.data.userdata;

import java.util.ArrayList;

public class EvsRoutesInfo {

    //General Response variables
    public long transactionId;
    public String message;
    public String result;
    public ArrayList<EvsRoute> routes;


    /**
     * True only when result is non-null and equals "ok", ignoring case.
     */
    public boolean isResultOK(){
        return result != null && !result.isEmpty() && result.toLowerCase().equals("ok");
    }

}
