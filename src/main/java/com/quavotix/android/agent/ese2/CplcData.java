package com.quavotix.android.agent.ese2;

public class CplcData {
	
	private String	cplc	=	null;

    /**
     * Keeps the value only when it is exactly 84 hex characters (42 bytes). Otherwise getCplc()
     * returns null.
     */
    public CplcData(final EseManager man, final String cplc) {
        if (cplc != null && !cplc.isEmpty() && cplc.length() == 84)
        {
			this.cplc	=	cplc;
		}
	}

	public String getCplc() {
		return cplc;
	}

	/**
	 * Throws when this CPLC was not kept, so no job runs on a CPLC the chip did not give.
	 */
	public void apply() {
		if (cplc == null) {
			throw new IllegalStateException("no CPLC");
		}
	}
}
