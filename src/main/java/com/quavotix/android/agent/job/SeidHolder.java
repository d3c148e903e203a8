/*
 * Holds the eSE identifiers for one executor. The setters return this so calls can be chained, and
 * the public fields allow direct reads.
 */
package com.quavotix.android.agent.job;

/**
 * The SEID and CPLC read from the eSE; both are "" until the first read.
 */
public class SeidHolder {

    /**
     * The executor that owns this holder, set once when the holder is made.
     */
    final SeJobExecutor executor;
    public String seid = "";
    public String cplc = "";

    SeidHolder(SeJobExecutor executor) {
        this.executor = executor;
    }

    public SeidHolder setCplc(String cplc) {
        this.cplc = cplc;
        return this;
    }

    public SeidHolder setSeid(String seid) {
        this.seid = seid;
        return this;
    }
}
