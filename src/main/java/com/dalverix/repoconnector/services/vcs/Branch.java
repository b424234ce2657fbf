/*
 * Name and revision pair with no setters and no equality override, so instances compare by
 * identity.
 */
package com.dalverix.repoconnector.services.vcs;

/**
 * A remote branch and the revision at its head.
 */
public class Branch {

    private String name;
    private String revision;

    public Branch(String name, String revision) {
        this.name = name;
        this.revision = revision;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return name + "@" + revision;
    }
}
