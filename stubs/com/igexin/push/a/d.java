package com.igexin.push.a;

/**
 * Stand-in for the GeTui push SDK's core task: a unit of work the core runs off the main thread,
 * with d_3 the value it carries.
 */
public abstract class d {
    public String d_3;

    public abstract void a_() throws Exception;
}
