/*
 * Connects a repository key to a local JGit clone and a remote, and exposes reading, diffing,
 * committing, pushing and resetting against the key's branch. getGit is the entry point for almost
 * every operation: it lazily opens the clone under localPath, or shallow-clones it, and checks out
 * the key's branch, caching the handle in contextGit until close. push stages and commits the
 * given paths, then pushes. A non-fast-forward rejection leads to one pull-with-rebase and a
 * second push, while a push command exception hard-resets to origin. Remote calls get credentials
 * from the protocol through assignCredentials.
 */
package com.dalverix.repoconnector.services.vcs.git;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.ChangeType;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryResourceChange;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.utils.RepoFileUtils;
import com.dalverix.repoconnector.services.vcs.AbstractRepositoryConnector;
import com.dalverix.repoconnector.services.vcs.AbstractRepositoryProtocol;
import com.dalverix.repoconnector.services.vcs.Branch;
import com.dalverix.repoconnector.services.vcs.data.RepositoryDataProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.OperationResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate.Status;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new connector for each lookup, so each instance has its own
 * contextGit handle.
 */
@Service("gitRepositoryConnector")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class GitRepositoryConnector extends AbstractRepositoryConnector {

    /**
     * Shared by all instances; every log line in this class goes through it.
     */
    private static Logger logger = LoggerFactory.getLogger(GitRepositoryConnector.class);

    /**
     * Appended to localPath when an existing clone is reopened, so the clone is expected to have a
     * working tree with the metadata directory inside it.
     */
    private static final String GIT_REPOSITORY_DIR = ".git";

    /**
     * Set lazily by getGit and cleared by close or by a failed open, so the next getGit opens the
     * clone again.
     */
    private Git contextGit;

    public GitRepositoryConnector(RepositoryKey repositoryKey, AuthenticationData data, GitRepositoryProtocol protocol) {
        super(repositoryKey, data, protocol);
    }

    /**
     * getGit(false) never clones, so when no local clone exists yet the result stays false. A null
     * topRevision also gives false. Equal revisions count as true. A revision missing from the
     * local object store lands in the MissingObjectException branch and also gives false.
     */
    @Override
    public boolean isRevisionBefore(String topRevision, String revision) throws ServiceException {
        boolean result = false;
        try {
            Git git = getGit(false);
            if (null != git && null != topRevision) {
                try (RevWalk walk = getRevWalk(git.getRepository())) {
                    // RevWalkUtils.find lists commits reachable from topRevision until one
                    // reachable from revision is met. A non-empty list means topRevision has
                    // commits that revision lacks.
                    result = topRevision.equals(revision) || !RevWalkUtils.find(walk,
                                                                                walk.parseCommit(ObjectId.fromString(topRevision)),
                                                                                walk.parseCommit(ObjectId.fromString(revision))).isEmpty();
                }
            }
        } catch (MissingObjectException e) {
            //commit does not exist
        } catch (IOException e) {
            this.rethrowException(e);
        }
        return result;
    }

    /**
     * Clones if needed, then resolves the full name of the checked-out branch, for example
     * refs/heads/main, to its ref, and returns the commit id as hex.
     */
    @Override
    public String getTopRevision() throws ServiceException {
        String result = null;
        try {
            Git git = getGit(true);
            Repository rep = git.getRepository();
            Ref head = rep.findRef(rep.getFullBranch());
            result = head.getObjectId().getName();
        } catch (IOException e) {
            this.rethrowException(e);
        }
        return result;
    }

    /**
     * The fetch must come first so that origin/<branch> points at the remote tip before the hard
     * reset discards local commits and working tree changes.
     */
    @Override
    public void resetBranch() throws ServiceException {
        try {
            Git git = getGit(true);
            gitFetch(git);
            hardResetBranchToExternalOrigin(git);
        } catch (GitAPIException e) {
            this.rethrowException(e);
        }
    }

    /**
     * Uses the same credentials as every other remote call; a fetch result with no messages is
     * logged as "(empty)".
     */
    private void gitFetch(Git git) throws GitAPIException {
        FetchCommand fetch = git.fetch();
        logger.debug("Fetching remote repository");
        assignCredentials(fetch);
        FetchResult fetchResult = fetch.call();
        logger.debug("Fetch results: {}",
                     StringUtils.isEmpty(fetchResult.getMessages()) ? "(empty)" : fetchResult.getMessages());
    }

    /**
     * A rebase that does not succeed, on conflicts say, is aborted and thrown, so the caller does
     * not push.
     */
    private void fetchWithRebase(Git git) throws ServiceException, GitAPIException {
        try {
            PullCommand command = git.pull();
            logger.trace("Pulling (rebasing) changes from branch=\"{}\", rev={}",
                         command.getRepository().getBranch(),
                         getCurrentRevision(git));
            assignCredentials(command);
            // Rebase mode replays local commits on top of the fetched remote branch instead of
            // creating a merge commit.
            command.setRebase(true);
            PullResult pullResult = command.call();
            logger.debug("Pull results: {}", prettyPrintPullResult(pullResult));
            if (!pullResult.isSuccessful()) {
                // The abort runs only while the repository is still in a rebasing state, which
                // returns the working tree and branch to where they were before the pull.
                if (git.getRepository().getRepositoryState().isRebasing()) {
                    git.rebase().setOperation(RebaseCommand.Operation.ABORT).call();
                }
                throw new ServiceException("Pull with rebase failed: " + prettyPrintPullResult(pullResult));
            }
            logger.debug("Changes are pulled, rev={}", getCurrentRevision(git));
        } catch (IOException e) {
            this.rethrowException(e);
        }
    }

    /**
     * Returns true without contacting the remote when nothing was committed and there are no
     * unpushed commits. The finally block logs branch status on every exit, including that early
     * return.
     */
    @Override
    public boolean push(Collection<String> repositoryPaths, String commitMessage) throws ServiceException {
        Git git = null;
        try {
            git = getGit(true);
            boolean shouldBePushed = commitChanges(git, repositoryPaths, commitMessage);
            // The short-circuit checks for unpushed commits only when this call committed nothing.
            // That picks up commits left behind by an earlier push that did not reach the remote.
            shouldBePushed = shouldBePushed || existLocalUnpushedCommits(git);
            if (!shouldBePushed) {
                return true;
            }
            logger.debug("There are some changes in repository that should be pushed, rev={}", getCurrentRevision(git));
            PushCommand command = git.push();
            assignCredentials(command);
            try {
                Iterable<PushResult> pushResults = command.call();
                return processResults(pushResults);
            } catch (GitAPIException e) {
                logger.error("Error during push command:", e);
                // A push that throws discards the local commit by resetting to the last fetched
                // origin/<branch>, so the next push starts from the remote state. The caller then
                // gets false.
                hardResetBranchToExternalOrigin(git);
                return false;
            }
        } catch (Exception e) {
            rethrowException(e);
            return false;
        } finally {
            logRepositoryStatus(git);
        }
    }
    
    /**
     * Each path is staged in turn. changed turns true once a path shows up in the status changed
     * or added sets, so paths must be repository-relative as status reports them. For example,
     * with a.txt unchanged and b.txt modified, both are staged and one commit is made. An empty
     * collection commits nothing and returns false.
     */
    private boolean commitChanges(Git git, Collection<String> repositoryPaths, String commitMessage) throws Exception {
        boolean changed = false;
        for (String path : repositoryPaths) {
            git.add().addFilepattern(path).call();
            // Once changed is true, the short-circuit skips the status calls for later paths, but
            // those paths are still staged by the add above.
            changed = changed || git.status().call().getChanged().contains(path)
                    || git.status().call().getAdded().contains(path);
        }

        if (changed) {
            git.commit().setMessage(commitMessage).call();
            logger.debug("Local changes were committed, rev={}", getCurrentRevision(git));
            return true;
        } else {
            logger.info("There are NO changes in files from Dalverix that should be committed");
            return false;
        }
    }

    /**
     * Compares the tips of origin/<branch> and the local branch. It reports unpushed commits only
     * when they differ and the local tip has commits that origin lacks.
     */
    private boolean existLocalUnpushedCommits(Git git) throws IOException, ServiceException {
        Repository repository = git.getRepository();
        RevCommit originCommit = getCommit(repository, "origin/" + repository.getBranch());
        RevCommit latestCommit = getCommit(repository, repository.getFullBranch());
        boolean existUnpushed = !ObjectId.toString(latestCommit.getId()).equals(ObjectId.toString(originCommit.getId())) &&
                isRevisionBefore(ObjectId.toString(latestCommit.getId()), ObjectId.toString(originCommit.getId()));
        if (existUnpushed) {
            logger.warn("Local repository contains unpushed commits");
        }
        return existUnpushed;
    }
    
    /**
     * Throws a ServiceException rather than returning null when the ref name does not resolve. For
     * example, a missing origin/<branch> ref fails here.
     */
    private RevCommit getCommit(Repository repository, String refName) throws IOException, ServiceException {
        Ref ref = repository.findRef(refName);
        if (ref == null) {
            logger.error("Ref was not found for ref name=\"{}\"", refName);
            throw new ServiceException(String.format("Ref was not found for ref name=\"%s\"", refName));
        }
        try (RevWalk rw = getRevWalk(repository)) {
            return rw.parseCommit(ref.getObjectId());
        }
    }
    
    /**
     * Exceptions are caught and logged because this runs in push's finally block. An exception
     * thrown there would replace push's return value or its original exception.
     */
    private void logRepositoryStatus(Git git) {
        if (git != null) {
            try {
                logGitLastCommits(git);
            } catch (Exception e) {
                logger.error("Error occurred during logging commits status: {}", e);
            }
        } else {
            logger.error("Error has occurred. Git object is not initialized");
        }
    }

    private void logGitLastCommits(Git git) throws Exception {
        Repository repository = git.getRepository();
        RevCommit originCommit =  getCommit(repository, "origin/" + repository.getBranch());
        RevCommit latestCommit = getCommit(repository, repository.getFullBranch());
        logger.trace("Branch status[ origin/{}:{}, local commit {}:{}]", 
                repository.getBranch(),
                commitToString(originCommit),
                repository.getFullBranch(),
                commitToString(latestCommit));
    }
    
    /**
     * The id and short message are joined with no separator; the result is used only in trace
     * logging.
     */
    private String commitToString(RevCommit commit) {
        return commit.getId() + commit.getShortMessage();
    }

    /**
     * The unsuccessful-result handling, which may rebase and push again, runs only when the first
     * status is not OK.
     */
    private boolean processResults(Iterable<PushResult> pushResults) throws GitAPIException, ServiceException {
        return isSuccess(pushResults) || processUnsuccessfulPushResults(pushResults);
    }

    /**
     * Only the status of the first remote update of the first push result is read. Any status
     * other than OK, including UP_TO_DATE, counts as failure.
     */
    private boolean isSuccess(Iterable<PushResult> pushResults) {
        Status status = pushResults.iterator().next().getRemoteUpdates().iterator().next().getStatus();
        if (status == Status.OK) {
            logger.debug("Push is successful");
            return true;
        } else {
            logger.warn("Push is not successful. Status is {}", status);
            return false;
        }
    }


    /**
     * Only a non-fast-forward rejection gets a retry. Every other status returns false and leaves
     * local commits in place.
     */
    private boolean processUnsuccessfulPushResults(Iterable<PushResult> pushResults) throws GitAPIException, ServiceException {
        logOperationalResults(pushResults);
        Status status = pushResults.iterator().next().getRemoteUpdates().iterator().next().getStatus();
        if (status == Status.REJECTED_NONFASTFORWARD) {
            logger.warn("Got {} error as a result of push command", Status.REJECTED_NONFASTFORWARD);
            return rebaseAndPushResults();
        }
        logger.warn("Could not process push results, status is {}", status);
        return false;
    }

    /**
     * A single retry: the result of the second push is returned as is, with no further rebase.
     * When fetchWithRebase throws on a failed rebase, the second push is never attempted.
     */
    private boolean rebaseAndPushResults() throws GitAPIException, ServiceException {
        Git git = getGit(true);
        fetchWithRebase(git);
        logger.debug("Resolving conflict. Pulled latest changes from remote repository before pushing changes. rev={}",
                     getCurrentRevision(git));
        PushCommand command = git.push();
        assignCredentials(command);
        Iterable<PushResult> pushResults = command.call();
        logger.trace("Resolving conflict. Pushed latest changes. rev={}",
                     getCurrentRevision(git));
        logOperationalResults(pushResults);
        return isSuccess(pushResults);
    }

    /**
     * Messages from each result are concatenated with ". " after each one, so two results with
     * messages A and B log as "A. B. ".
     */
    private <T extends OperationResult> void logOperationalResults(Iterable<T> pushResults) {
        StringBuilder stringResults = new StringBuilder();
        for (OperationResult result : pushResults) {
            stringResults.append(result.getMessages()).append(". ");
        }
        logger.debug("Operation results are '{}'", stringResults.toString());
    }

    /**
     * Resolves against the local clone path without opening or cloning it, so the file may not
     * exist yet.
     */
    @Override
    public File getResource(String resourcePath) {
        return new File(this.localPath(), resourcePath);
    }

    /**
     * Compares fromRevision with the tip of the checked-out branch. A blank fromRevision lists
     * every file in that tip as an addition. Failures go through rethrowException.
     */
    @Override
    public List<RepositoryResourceChange> getModifiedResources(String fromRevision, String path) throws ServiceException {
        try {
            Git git = getGit(true);
            Repository repository = git.getRepository();
            Ref head = repository.findRef(repository.getFullBranch());
            try (RevWalk rw = getRevWalk(repository)) {
                RevCommit commit = rw.parseCommit(head.getObjectId());
                if (StringUtils.isBlank(fromRevision)) {
                    return getChangesForNonExistingRevision(path, repository, commit);
                } else {
                    return getChangesForExistingRevision(fromRevision, path, repository, rw, commit);
                }
            }
        } catch (Exception e) {
            rethrowException(e);
        }
        return Collections.emptyList();
    }

    private List<RepositoryResourceChange> getChangesForExistingRevision(String fromRevision, String path,
            Repository repository, RevWalk rw, RevCommit commit) throws IOException {
        List<RepositoryResourceChange> changes = new ArrayList<>();
        // fromRevision must be a full hex id for ObjectId.fromString; a commit absent locally
        // raises MissingObjectException.
        RevCommit parent = rw.parseCommit(ObjectId.fromString(fromRevision));
        try (DiffFormatter df = getDiffFormatter(repository)) {
            df.setDiffComparator(RawTextComparator.DEFAULT);
            df.setDetectRenames(true);
            // A blank path means no filter, as for a blank fromRevision.
            if (StringUtils.isNotBlank(path)) {
                String normalizedPath = new File(path).toPath().normalize().toString();
                df.setPathFilter(AndTreeFilter.create(PathFilter.create(normalizedPath), TreeFilter.ANY_DIFF));
            }
            // With rename detection on, a moved file comes back as one RENAME entry with both
            // paths instead of a delete plus an add. The side that does not exist, such as the old
            // side of an ADD, is reported by JGit as DiffEntry.DEV_NULL.
            List<DiffEntry> diffs = df.scan(parent.getTree(), commit.getTree());
            for (DiffEntry diff : diffs) {
                changes.add(new RepositoryResourceChange(
                        ChangeType.valueOf(diff.getChangeType().name()), diff.getOldPath(), diff.getNewPath()));
            }
        }
        return changes;
    }

    private List<RepositoryResourceChange> getChangesForNonExistingRevision(String path, Repository repository, RevCommit commit) throws IOException {
        List<RepositoryResourceChange> changes = new ArrayList<>();
        try (TreeWalk tw = getTreeWalk(repository)) {
            // Reset clears any trees already on the walker before the single head tree is added,
            // and recursion makes the walk report files inside subdirectories rather than the
            // subtrees themselves.
            tw.reset();
            tw.setRecursive(true);
            tw.addTree(commit.getTree());
            if (StringUtils.isNotBlank(path)) {
                tw.setFilter(AndTreeFilter.create(PathFilter.create(path), TreeFilter.ANY_DIFF));
            }
            while (tw.next()) {
                // With nothing to compare against, the old and new paths are both the file's own
                // path.
                changes.add(new RepositoryResourceChange(ChangeType.ADD, tw.getPathString(), tw.getPathString()));
            }
        }
        return changes;
    }

    /**
     * Closing the repository and dropping the handle means a later call on this instance reopens
     * the clone from disk. The superclass close runs last.
     */
    @Override
    public void close() {
        if (null != this.contextGit) {
            this.contextGit.getRepository().close();
            this.contextGit = null;
        }
        super.close();
    }

    /**
     * Access is judged by a remote branch listing, which needs no local clone. A ServiceException
     * from it yields false.
     */
    @Override
    public boolean checkAccess() {
        boolean result = false;
        try {
            this.getBranches();
            result = true;
            logger.info("Repository is accessible");
        } catch (ServiceException e) {
            //in this case result is false;
        }
        return result;
    }

    /**
     * Runs ls-remote against the repository URL and keeps only refs under refs/heads/, so tags and
     * other refs are dropped. For example, refs/heads/feature/x becomes branch "feature/x" with
     * its commit id.
     */
    @Override
    public List<Branch> getBranches() throws ServiceException {
        List<Branch> branches = new ArrayList<>();
        try {
            String url = getRepositoryUrl();
            LsRemoteCommand command = getCheckCommand(url);
            assignCredentials(command);
            for (Ref ref : command.call()) {
                if (ref.getName().startsWith("refs/heads/")) {
                    branches.add(new Branch(ref.getName().replace("refs/heads/", ""), ref.getObjectId().getName()));
                }
            }
        } catch (Exception e) {
            this.rethrowException(e);
        }
        return branches;
    }

    /**
     * The origin ref lookup runs before the setting is checked, so a missing origin/<branchName>
     * throws even when the outdated check is off. With a setting of "30" and a tip authored 40
     * days ago, the tip date is before now minus 30 days and the result is true.
     */
    @Override
    public boolean isBranchOutdated(String branchName, ProjectData projectData) throws ServiceException, IOException {
        Repository repository = getGit(true).getRepository();
        RevCommit originCommit =  getCommit(repository, "origin/" + branchName);
        Date commitDate = originCommit.getAuthorIdent().getWhen();
        if (branchOutdateCheckNeeded(projectData)) {
            // The setting must be an integer string; a non-numeric or whitespace-only value makes
            // parseInt throw NumberFormatException.
            int outdateDays = Integer.parseInt(projectData.getOutdatedBranchesDays());
            DateTime dateTime = new DateTime();
            return new DateTime(commitDate).isBefore(dateTime.minusDays(outdateDays));
        }
        return false;
    }

    /**
     * Only null or empty counts as unset; whitespace still goes to parseInt.
     */
    private boolean branchOutdateCheckNeeded(ProjectData projectData) {
        return !StringUtils.isEmpty(projectData.getOutdatedBranchesDays());
    }

    /**
     * This method and the three factories below are protected, so subclasses can supply their own
     * ls-remote command, walkers or formatter.
     */
    protected LsRemoteCommand getCheckCommand(String url) {
        return Git.lsRemoteRepository().setRemote(url);
    }

    protected RevWalk getRevWalk(Repository repository) {
        return new RevWalk(repository);
    }

    protected TreeWalk getTreeWalk(Repository repository) {
        return new TreeWalk(repository);
    }

    protected DiffFormatter getDiffFormatter(Repository repository) {
        // Output goes to DisabledOutputStream because the formatter is used only to scan for diff
        // entries, never to write patch text.
        DiffFormatter df = new DiffFormatter(DisabledOutputStream.INSTANCE);
        df.setRepository(repository);
        return df;
    }

    /**
     * Returns the cached handle when there is one. With no clone directory, create=false returns
     * null. create=true makes a depth-1 clone of the key's branch. When the directory exists, the
     * clone is opened, and if its branch differs from the key's, the local branch is checked out
     * if it exists, or it is created from origin.
     */
    protected Git getGit(boolean create) throws ServiceException {
        if (null == this.contextGit) {
            try {
                String localPath = this.localPath();
                File repository = new File(localPath);
                if (!repository.exists()) {
                    if (create) {
                        RepositoryDataProvider dataProvider = getBean(RepositoryDataProvider.class);
                        ProjectData projectData = dataProvider.getProjectData(getKey());
                        // Single-branch mode clones only refs/heads/<branch>; otherwise all
                        // branches are cloned, still at depth 1.
                        boolean cloneSingleBranch = projectData.isCloneSingleBranch();

                        String url = getRepositoryUrl();
                        String branchName = getKey().getBranch();
                        CloneCommand command = Git.cloneRepository().setURI(url).
                                setBranch(branchName).
                                setDirectory(repository)
                                .setDepth(1);
                        if (cloneSingleBranch) {
                            command.setBranchesToClone(Collections.singleton(Constants.R_HEADS + branchName))
                                .setCloneAllBranches(false);
                        } else {
                            command.setCloneAllBranches(true);
                        }
                        assignCredentials(command);
                        this.contextGit = command.call();
                        logger.info("Repository is cloned, localPath=\"{}\", cloneSingleBranch={}", localPath, cloneSingleBranch);
                    }
                } else {
                    this.contextGit = new Git(new FileRepository(FilenameUtils.concat(localPath, GIT_REPOSITORY_DIR)));
                    logger.info("Repository is opened from localPath=\"{}\"", localPath);

                    // The branch names are compared ignoring case, so "Main" and "main" count as
                    // the same branch and no checkout happens.
                    if (contextGit.getRepository().getBranch().equalsIgnoreCase(getKey().getBranch())) {
                        return contextGit;
                    } else {
                        // getAllRefs is keyed by full ref names, so the lookup needs the
                        // refs/heads/ prefix.
                        if (contextGit.getRepository().getAllRefs().get(Constants.R_HEADS + getKey().getBranch()) != null) {
                            switchCheckoutToLocalRef(contextGit);
                            logger.info("Repository is switched to branch=\"{}\"", Constants.R_HEADS + getKey().getBranch());
                        } else {
                            switchCheckoutFromExternalOrigin(contextGit);
                            logger.info("Repository is switched to branch=\"{}\"", "origin/" + getKey().getBranch());
                        }
                    }
                }
            } catch (Exception e) {
                // A failed open or branch switch leaves no handle behind, so a later call opens
                // the clone again rather than working on the old branch.
                if (null != this.contextGit) {
                    this.contextGit.getRepository().close();
                    this.contextGit = null;
                }
                this.rethrowException(e);
            }
        }
        return this.contextGit;
    }

    /**
     * Discards local commits and uncommitted changes. It uses whatever origin/<branch> last
     * fetched: resetBranch fetches first, but the push failure path does not.
     */
    private void hardResetBranchToExternalOrigin(Git git) throws GitAPIException {
        logger.debug("Force reset branch to external origin, the current rev={}",
                     getCurrentRevision(git));
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef("origin/" + getKey().getBranch()).call();
        logger.debug("Local branch has been reset to branch=\"{}\", rev={}",
                     getKey().getBranch(), getCurrentRevision(git));
    }

    /**
     * Reads the branch name from contextGit, which callers also pass in as git. A null branch
     * means a fresh repository with nothing to reset. An IOException while reading it is logged
     * and the reset is skipped.
     */
    private void hardResetCurrentBranch(Git git) throws GitAPIException {
        try {
            String currentBranchName = contextGit.getRepository().getBranch();
            if (currentBranchName == null) {
                return; //fresh repository case
            }
            logger.debug("Force hard reset of current branch=\"{}\"", currentBranchName);
            // Resetting to HEAD throws away uncommitted changes so the forced checkout that
            // follows starts from a clean tree.
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(Constants.HEAD).call();
        } catch (IOException e) {
            logger.error("Could not determine current branch, branch reset is skipped");
        }
    }

    /**
     * The fetch has to run first so that origin/<branch> exists when the new local branch is
     * created from it.
     */
    private void switchCheckoutFromExternalOrigin(Git git) throws GitAPIException {
        gitFetch(git);
        hardResetCurrentBranch(git);
        git.checkout().setCreateBranch(true).setName(getKey().getBranch()).setStartPoint(
                "origin/" + getKey().getBranch()).
                setForced(true).call();
    }

    /**
     * Used only when refs/heads/<branch> already exists, so no branch is created and no fetch is
     * needed.
     */
    private void switchCheckoutToLocalRef(Git git) throws GitAPIException {
        hardResetCurrentBranch(git);
        git.checkout().setCreateBranch(false).setName(getKey().getBranch()).
                setStartPoint(Constants.R_HEADS + getKey().getBranch()).setForced(true).call();
    }

    /**
     * A null provider leaves the command's own credentials setting unchanged.
     */
    private void assignCredentials(TransportCommand<?, ?> command) {
        GitRepositoryProtocol gitProtocol = this.getProtocol();
        CredentialsProvider provider = gitProtocol.getCredentialsProvider(getKey(), getData());
        if (null != provider) {
            command.setCredentialsProvider(provider);
        }
    }

    /**
     * exactRef on HEAD follows the symbolic ref to the commit. The empty string on IOException is
     * only ever written into log messages.
     */
    private String getCurrentRevision(Git git) {
        try {
            return git.getRepository().exactRef(Constants.HEAD).getObjectId().getName();
        } catch (IOException e) {
            logger.warn("Can't read revision hash", e);
        }
        return "";
    }

    /**
     * The identifier leaves out the branch, so every branch of one repository shares one clone
     * directory. This is why getGit may have to switch branches after opening it.
     */
    @Override
    public String localPath() {
        return FilenameUtils.
                concat(this.getCloneDirectory(), RepoFileUtils.makeValidFileName(AbstractRepositoryProtocol.toIdentifierStringWithOutBranch(getKey())));
    }

    /**
     * Builds a log-only description; the rebase part is replaced by "no rebase result" when the
     * pull did not rebase.
     */
    private String prettyPrintPullResult(PullResult pullResult) {
        StringBuilder sb = new StringBuilder();
        sb.append("isSuccessfull=").append(pullResult.isSuccessful()).append(", ");
        if (pullResult.getRebaseResult() != null) {
            sb.append(prettyPrintRebaseResult(pullResult.getRebaseResult()));
        } else {
            sb.append("no rebase result");
        }
        return sb.toString();
    }

    /**
     * Conflicts, uncommitted changes, the current commit and failing paths are appended only for
     * an unsuccessful status, and each only when present.
     */
    private String prettyPrintRebaseResult(RebaseResult rebaseResult) {
        StringBuilder sb = new StringBuilder();
        sb.append("rebaseResult: ");
        RebaseResult.Status status = rebaseResult.getStatus();
        sb.append("status=").append(status);
        if (!status.isSuccessful()) {
            if (CollectionUtils.isNotEmpty(rebaseResult.getConflicts())) {
                sb.append(", conflicts={ ");
                sb.append(StringUtils.join(rebaseResult.getConflicts(), " ,"));
                sb.append(" }");
            }
            if (CollectionUtils.isNotEmpty(rebaseResult.getUncommittedChanges())) {
                sb.append(", uncommittedChanges={ ");
                sb.append(StringUtils.join(rebaseResult.getUncommittedChanges(), " ,"));
                sb.append(" }");
            }
            if (rebaseResult.getCurrentCommit() != null) {
                sb.append(", currentCommit=").append(rebaseResult.getCurrentCommit());
            }
            if (MapUtils.isNotEmpty(rebaseResult.getFailingPaths())) {
                sb.append(", failingPaths=");
                sb.append(StringUtils.join(rebaseResult.getFailingPaths(), " ,"));
            }
        }
        return sb.toString();
    }

}
