// Stand-in for the SEMS library's result listener interface: b(status, output) receives the end
// of an asynchronous script run; a(int) is part of the interface and not used by the runner here.
package com.nxp.sems;

public interface a_2 {

    void a(int value);

    void b(int status, String output);
}
