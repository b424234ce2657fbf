/*
 * Two repository kinds, GIT and SVN; no other values exist.
 */
package com.dalverix.repoconnector.model;

public enum RepositoryType {
    GIT,
    SVN
}
