/*
 * Plain data holder for one app's scores, locale, last update time, state and a list of
 * descriptors, with toString producing a multi-line "name = value" dump of them.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.List;

public class AppDetails {

    public String pkgName;
    public int score = 0;
    public int rating = 0;
    public int devScore = 0;
    public String locale = "unknown";
    /**
     * Defaults to -1 until assigned; the score fields start at 0 and locale at "unknown".
     */
    public long lastUpdateTime = -1;
    public int state = 0;
    
    public List<Descriptor> descriptions;
    
    @Override
    public String toString(){
    	StringBuilder str = new StringBuilder();
    	str.append("pkgName = "+pkgName+"\n")
    		.append("score = "+score+"\n")
    		.append("rating = "+rating+"\n\n")
    		.append("devScore = "+devScore+"\n")
    		.append("locale = "+locale+"\n")
    		.append("lastUpdateTime = "+lastUpdateTime+"\n");
    	// Descriptors are printed only when the list is set, each as its label, value, extra and
    	// count fields.
    	if (descriptions != null) {
    		str.append("==Descriptions: \n");
    		for(Descriptor desc : descriptions){
    			str.append("name = "+desc.label+"\n")
    				.append("desc = "+desc.value+"\n")
    				.append("group = "+desc.extra+"\n");
    			str.append("rating = "+desc.count+"\n");
    		}
    	}
    	return str.toString();
    }
}
