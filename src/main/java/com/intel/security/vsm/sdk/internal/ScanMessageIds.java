/*
 * Message scan source holding either a boundary id, with an empty list, or an explicit id list,
 * with maxId left at -1; getIds returns a copy.
 */
package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.content.ScanMessageBase;

import java.util.LinkedList;
import java.util.List;

public abstract class ScanMessageIds implements ScanMessageBase {

    private int maxId = -1;
    private LinkedList<Integer> ids  = new LinkedList<Integer> ();

    public ScanMessageIds(int id) {
        maxId = id;
    }
    
    public ScanMessageIds(List<Integer> list) {
        ids.addAll(list);
    }

    public int getMaxId() {
        return  maxId;
    }
    
    public List<Integer> getIds() {
        return (LinkedList<Integer>)ids.clone();
    }


}
