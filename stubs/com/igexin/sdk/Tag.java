package com.igexin.sdk;

/**
 * Stand-in for the GeTui push SDK's tag.
 */
public class Tag {
    private String mName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
