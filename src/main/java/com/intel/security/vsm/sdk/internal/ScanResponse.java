/*
 * Holds one cloud scan reply: a list of per-app results plus a response-level error code and
 * message, with toString dumping the header and then each app result.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.LinkedList;
import java.util.List;

public class ScanResponse {
    public List<AppResult> results = new LinkedList<AppResult>();
    /**
     * 0 means no error; CloudAppScanner copies this value onto every object in the response.
     */
    int errCode = 0 ;
    String errMsg;
    public static class AppResult{
        public AppInfo app;
        public ReputationResult detail;
        /**
         * Per-app status code; CloudAppScanner treats 200 as an unknown app.
         */
        public int result;
        @Override
        public String toString(){
            StringBuilder str = new StringBuilder(
                    "======Response app\n"+
                    "result = "+result+"\n");
            if(app != null)
                str.append(app.toString());
            if(detail != null)
                str.append(detail.toString());
            return str.toString();
        }
    }
    
    public void setErrCode(int errCode){
    	this.errCode = errCode;
    }
    
    public int getErrCode(){
    	return this.errCode;
    }

    @Override
    public String toString(){
        StringBuilder str = new StringBuilder(
                "\n\n"+
                        "========Scan response========\n"+
                        "errCode = "+errCode+"\n"+
                        "errMsg = "+errMsg+"\n");
        if(results != null){
            for(AppResult res : results)
                str.append(res.toString());
        }
        return str.toString();
    }
}
