/*
 * Connects to a Subversion repository through the SVNKit client. It checks out or updates a local
 * working copy of one branch, commits chosen files from it, lists branches, and reports which
 * files changed after a given revision. The constructor builds one SVNClientManager from the
 * protocol's authentication manager. init then reads per-project trunk and branches folder names,
 * which every URL and path later built by getBranchPath depends on. push, getTopRevision and
 * getModifiedResources read the working copy at localPath(), which resetBranch creates by checkout
 * or refreshes by update; close disposes the client manager.
 */
package com.dalverix.repoconnector.services.vcs.svn;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.ChangeType;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryResourceChange;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.vcs.AbstractRepositoryConnector;
import com.dalverix.repoconnector.services.vcs.Branch;
import com.dalverix.repoconnector.services.vcs.RepositoryFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNoneBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Prototype scope makes each lookup create a new connector, so each instance holds its own client
 * manager and folder names.
 */
@Service("svnRepositoryConnector")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SvnRepositoryConnector extends AbstractRepositoryConnector {
    private static final String TRUNK_NAME = "trunk";
    private static Logger logger = LoggerFactory.getLogger(SvnRepositoryConnector.class);
    /**
     * Starts as "trunk" and may be replaced in init by the project's configured folder.
     */
    private String trunkFolder = TRUNK_NAME;
    private String branchesFolder = "branches";
    /**
     * Created in the constructor and disposed in close; every SVN call of this class goes through
     * it.
     */
    private SVNClientManager clientManager;

    public SvnRepositoryConnector(RepositoryKey key, AuthenticationData credential, SvnRepositoryProtocol protocol) {
        super(key, credential, protocol);
        // The authentication manager is null when the credential is not of user/password type.
        clientManager = createClientManager(protocol.getAuthenticationManager(key, credential));
    }

    @Override
    public void init() {
        super.init();
        ProjectData data = getBean(RepositoryFactory.class).getProjectData(getKey());
        // A blank project value keeps the default, so a project with no branches folder set keeps
        // "branches".
        this.trunkFolder = isNoneBlank(data.getTrunkFolder()) ? data.getTrunkFolder() : trunkFolder;
        this.branchesFolder = isNoneBlank(data.getBranchesFolder()) ? data.getBranchesFolder() : branchesFolder;
    }

    @Override
    public boolean isRevisionBefore(String topRevision, String revision) throws ServiceException {
        MutableBoolean result = new MutableBoolean(false);
        File cloneDirectory = new File(localPath());

        // Returns false when there is no top revision or no local working copy; otherwise it
        // compares numbers, so revision "12" against top "15" gives true.
        if (isNotBlank(topRevision) && cloneDirectory.exists()) {
            result.setValue(SVNRevision.parse(revision).getNumber() < SVNRevision.parse(topRevision).getNumber());
        }
        return result.booleanValue();
    }

    @Override
    public void resetBranch() throws ServiceException {
        try {
            final SVNUpdateClient updateClient = clientManager.getUpdateClient();
            final String cloneDirectory = localPath();
            if (new File(cloneDirectory).exists()) {
                // Cleanup runs first so that locks left in the working copy by an interrupted
                // operation do not make the update fail.
                clientManager.getWCClient().doCleanup(new File(localPath()));
                updateClient
                        .doUpdate(new File(cloneDirectory), SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
            } else {
                // With no local copy the branch is checked out, for example from the repository
                // URL plus "branches/release-1"; the true flag marks that segment as already
                // URI-encoded.
                updateClient.doCheckout(
                        SVNURL.parseURIEncoded(getRepositoryUrl()).appendPath(getBranchPath(), true),
                        new File(cloneDirectory),
                        null,
                        SVNRevision.HEAD,
                        SVNDepth.INFINITY,
                        false);
            }
        } catch (SVNException e) {
            rethrowException(e);
        }
    }

    @Override
    public boolean push(Collection<String> repositoryPaths, String commitMessage) throws ServiceException {

        final String clonePath = localPath();
        List<File> commitFiles = new ArrayList<>();
        try {
            //get working copy cleaned up
            clientManager.getWCClient().doCleanup(new File(localPath()));

            for (String repositoryPath : repositoryPaths) {
                File translationFile = new File(localPath(), repositoryPath);
                File parent;
                // Walks up from the file's directory until a parent's path string equals
                // localPath() exactly: localPath "/work/wc" and path "a/b/f.txt" collect
                // "/work/wc/a/b" and "/work/wc/a".
                for (parent = translationFile.getParentFile(); !clonePath.equals(parent.getPath());
                     parent = parent.getParentFile()) {
                    commitFiles.add(parent);
                }
                SVNStatusClient statusClient = clientManager.getStatusClient();
                // Checks every directory collected so far, including those gathered for earlier
                // paths.
                for (Iterator<File> pathItr = commitFiles.iterator(); pathItr.hasNext(); ) {
                    final File path = pathItr.next();
                    SVNStatus status = statusClient.doStatus(path, false);
                    // The directory alone is added; its other unversioned files stay out.
                    if (SVNStatusType.STATUS_UNVERSIONED.equals(status.getNodeStatus())) {
                        clientManager.getWCClient()
                                .doAdd(path, true, false, true, SVNDepth.EMPTY, false, true);
                    }
                }
                // An unversioned file is added and queued, a modified or already added one is
                // queued, and any other status queues nothing, though its parent directories stay
                // in the list.
                SVNStatus status = clientManager.getStatusClient().doStatus(translationFile, false);
                if (SVNStatusType.STATUS_UNVERSIONED.equals(status.getNodeStatus())) {
                    clientManager.getWCClient()
                            .doAdd(translationFile, true, false, true, SVNDepth.EMPTY, false, true);
                    commitFiles.add(translationFile);
                } else if (SVNStatusType.STATUS_MODIFIED.equals(status.getNodeStatus()) ||
                        SVNStatusType.STATUS_ADDED.equals(status.getNodeStatus())) {
                    commitFiles.add(translationFile);
                }
            }
            // Depth EMPTY commits only the listed paths themselves, not the contents of listed
            // directories; with an empty list no commit is made.
            if (!commitFiles.isEmpty()) {
                clientManager.getCommitClient()
                        .doCommit(commitFiles.toArray(new File[0]), false, commitMessage, null, null, false, true,
                                SVNDepth.EMPTY);
            }
        } catch (SVNException e) {
            rethrowException(e);
        }
        // True whenever anything was queued, which includes the case where only parent directories
        // were collected.
        return 0 < commitFiles.size();
    }

    @Override
    public List<Branch> getBranches() throws ServiceException {
        List<Branch> branches = new ArrayList<>();
        try {
            // Lists the branches folder one level deep at HEAD; each named child becomes a Branch
            // with its name and revision, while the blank-named entry is skipped.
            clientManager.getLogClient().doList(SVNURL.parseURIEncoded(getRepositoryUrl()).appendPath(
                    branchesFolder, true), SVNRevision.HEAD, SVNRevision.HEAD, false, SVNDepth.IMMEDIATES, SVNDirEntry.DIRENT_ALL,
                    new ISVNDirEntryHandler() {
                        public void handleDirEntry(SVNDirEntry dirEntry) throws SVNException {
                            if (isNoneBlank(dirEntry.getName())) {
                                branches.add(
                                        new Branch(dirEntry.getName(), Long.toString(dirEntry.getRevision())));
                            }
                        }
                    });
            // Keeps only the blank-named entry, giving one Branch always named "trunk" whatever
            // trunkFolder holds, with that entry's revision.
            clientManager.getLogClient().doList(SVNURL.parseURIEncoded(getRepositoryUrl()).appendPath(
                    trunkFolder, true), SVNRevision.HEAD, SVNRevision.HEAD, false, SVNDepth.IMMEDIATES, SVNDirEntry.DIRENT_ALL,
                    new ISVNDirEntryHandler() {
                        @Override
                        public void handleDirEntry(SVNDirEntry dirEntry) throws SVNException {
                            if (isBlank(dirEntry.getName())) {
                                branches
                                        .add(new Branch(TRUNK_NAME, Long.toString(dirEntry.getRevision())));
                            }
                        }
                    });
        } catch (SVNException e) {
            rethrowException(e);
        }
        return branches;
    }

    @Override
    public String getTopRevision() throws ServiceException {
        String result = null;
        try {
            File cloneDirectory = new File(localPath());
            // Takes the last committed revision of the working copy root, so a copy last changed
            // in revision 42 yields "42".
            SVNStatus head = clientManager.getStatusClient().doStatus(cloneDirectory, false);
            result = Long.toString(head.getCommittedRevision().getNumber());
        } catch (SVNException e) {
            rethrowException(e);
        }
        return result;

    }

    @Override
    public File getResource(String resourcePath) {
        return new File(localPath(), resourcePath);

    }

    @Override
    public List<RepositoryResourceChange> getModifiedResources(String fromRevision, String path)
            throws ServiceException {
        List<RepositoryResourceChange> changes = new ArrayList<>();
        try {
            final String cloneDirectory = localPath();
            // Without a start revision every file under the path counts as new.
            if (isBlank(fromRevision)) {
                // Lists recursively from the working copy, reporting each file as ADD with its
                // relative path as both old and new path.
                clientManager.getLogClient().doList(new File(
                                isBlank(path) ? cloneDirectory : FilenameUtils.concat(cloneDirectory, path)),
                        null, SVNRevision.HEAD, false, SVNDepth.INFINITY, SVNDirEntry.DIRENT_ALL, new ISVNDirEntryHandler() {
                            @Override
                            public void handleDirEntry(SVNDirEntry dirEntry) throws SVNException {
                                if (SVNNodeKind.FILE.equals(dirEntry.getKind())) {
                                    changes.add(new RepositoryResourceChange(ChangeType.ADD,
                                            dirEntry.getRelativePath(), dirEntry.getRelativePath()));
                                }
                            }
                        });
            } else {
                // Keyed by relative path, so several log entries for one file fold into a single
                // change.
                final Map<String, RepositoryResourceChange> resources = new HashMap<>();
                // Reads the log from the revision after fromRevision up to the working revision,
                // so "10" starts at 11. A non-numeric value makes parseLong throw; -1 sets no
                // entry limit and true requests the changed paths.
                clientManager.getLogClient().doLog(new File[]{new File(
                        isBlank(path) ? cloneDirectory : FilenameUtils.concat(cloneDirectory, path))}, SVNRevision
                                .create(Long.parseLong(fromRevision) + 1L), SVNRevision.WORKING, false, true, -1,
                        new ISVNLogEntryHandler() {
                            @Override
                            public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
                                for (Map.Entry<String, SVNLogEntryPath> change : logEntry
                                        .getChangedPaths().entrySet()) {
                                    if (SVNNodeKind.FILE.equals(change.getValue().getKind())) {
                                        ChangeType newType = getChangeType(change.getValue().getType());
                                        String path = getRelativePath(change.getKey());
                                        RepositoryResourceChange prev = resources.get(path);
                                        ChangeType prevType = null == prev ? null : prev.getType();
                                        RepositoryResourceChange newChange = null;
                                        // Entries arrive oldest first, so added in r11 and
                                        // modified in r12 stays ADD, while added in r11 and
                                        // deleted in r13 drops the file.
                                        if (ChangeType.ADD.equals(prevType)) {
                                            if (ChangeType.DELETE.equals(newType)) {
                                                resources.remove(path);
                                            } else {
                                                newChange = prev;
                                            }
                                        } else if (ChangeType.DELETE.equals(prevType)) {
                                            // Deleted then touched again reports MODIFY from the
                                            // deleted entry's old path to the current path.
                                            newChange = new RepositoryResourceChange(ChangeType.MODIFY,
                                                    prev.getOldPath(), path);
                                        } else {
                                            // With no earlier ADD or DELETE, the latest entry's
                                            // type replaces any earlier one.
                                            newChange = new RepositoryResourceChange(newType,
                                                    getRelativePath(change.getValue().getPath()), path);
                                        }
                                        if (null != newChange) {
                                            resources.put(path, newChange);
                                        }

                                    }
                                }
                            }
                        });
                changes.addAll(resources.values());
            }
        } catch (SVNException e) {
            rethrowException(e);
        }
        return changes;
    }

    @Override
    public boolean checkAccess() {
        boolean result = false;
        // Access is judged only by whether both branch listings succeed; any ServiceException is
        // swallowed and yields false.
        try {
            getBranches();
            result = true;
            logger.info("Repository is accessible");
        } catch (ServiceException e) {
        }
        return result;
    }

    @Override
    public boolean isBranchOutdated(String branchName, ProjectData projectData) throws ServiceException, IOException {
        // Always reports the branch as current.
        return false;
    }

    @Override
    public void close() {
        // The client manager is disposed before the base class closes.
        clientManager.dispose();
        super.close();
    }

    /**
     * Protected so that a subclass can supply its own client manager; null passes no options
     * object.
     */
    protected SVNClientManager createClientManager(ISVNAuthenticationManager authenticationManager) {
        return SVNClientManager.newInstance(null, authenticationManager);
    }

    private String getBranchPath() {
        String path = trunkFolder;
        // Compares with the literal "trunk", not trunkFolder, so branch "release-1" gives
        // "branches/release-1" and "trunk" gives the configured trunk folder.
        if (!TRUNK_NAME.equals(getKey().getBranch())) {
            path = branchesFolder + "/" + getKey().getBranch();
        }
        return path;
    }

    /**
     * Maps SVN change letters to ChangeType; a replaced path counts as MODIFY and an unknown
     * letter gives null.
     */
    private ChangeType getChangeType(char changeType) {
        switch (changeType) {
            case SVNLogEntryPath.TYPE_ADDED:
                return ChangeType.ADD;
            case SVNLogEntryPath.TYPE_MODIFIED:
                return ChangeType.MODIFY;
            case SVNLogEntryPath.TYPE_DELETED:
                return ChangeType.DELETE;
            case SVNLogEntryPath.TYPE_REPLACED:
                return ChangeType.MODIFY;
            default:
                return null;
        }
    }

    // Strips the repository and branch prefix from a path reported by the log.
    private String getRelativePath(String path) {
        // With branch path "trunk", "/trunk/src/a.txt" becomes "src/a.txt".
        // "/proj/trunk/src/a.txt" becomes "src/a.txt" only when the key path, trailing slashes
        // removed, ends with "/proj"; any other path is returned unchanged.
        String result = path;
        String prefix = "/" + (getBranchPath()) + "/";
        int index = path.indexOf(prefix);
        if (-1 != index) {
            if (0 == index) {
                result = path.substring(prefix.length());
            } else {
                String repositoryPath = getKey().getPath().replaceAll("/+$", "");
                if (repositoryPath.endsWith(path.substring(0, index))) {
                    result = result.substring(index + prefix.length());
                }
            }
        }
        return result;
    }
}
