/*
 * Value type naming a repository and optionally a branch. cloneForBranch copies every field except
 * the branch, so a key read without a branch can become one key per branch while still comparing
 * equal to the original.
 */
package com.dalverix.repoconnector.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a repository branch. Equality and hash code cover type, host and path only, so a key
 * without a branch (as read from the configuration) finds the settings of any of its branches, and
 * keys parsed from the https and the SSH URL of one repository compare equal.
 */
public class RepositoryKey implements Serializable {

    private static final long serialVersionUID = -2319436181725946213L;

    private RepositoryType type;
    /**
     * May be null, and toString then leaves out the scheme. It is not part of equality.
     */
    private ProtocolType protocol;
    private String host;
    private String path;
    private String branch;

    public RepositoryKey(RepositoryType type, ProtocolType protocol, String host, String path, String branch) {
        this.type = type;
        this.protocol = protocol;
        this.host = host;
        this.path = path;
        this.branch = branch;
    }

    public RepositoryType getType() {
        return type;
    }

    public ProtocolType getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getBranch() {
        return branch;
    }

    public RepositoryKey cloneForBranch(String branch) {
        return new RepositoryKey(type, protocol, host, path, branch);
    }

    @Override
    public String toString() {
        // Unlike equality, this text includes protocol and branch, so keys that compare equal can
        // print differently.
        return type + ":" + (null == protocol ? "" : protocol.getName() + "://") + host + "/" + path
                + (null == branch ? "" : "#" + branch);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryKey that = (RepositoryKey) o;
        // hashCode uses the same three fields. Changing one method without the other breaks
        // lookups in hash-based maps.
        return type == that.type &&
                Objects.equals(host, that.host) &&
                Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, host, path);
    }
}
