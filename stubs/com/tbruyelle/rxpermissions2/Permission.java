// Stand-in for RxPermissions' Permission (the RxPermissions library is not served here):
// one permission's answer, from which request() tells whether all were granted.
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
