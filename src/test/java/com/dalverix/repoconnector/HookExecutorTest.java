/*
 * Runs HookExecutor with the real SystemOperations in a small Spring context, on a temporary
 * folder that holds a shell hook. The hook floods stdout and stderr, removes b.properties from the
 * list file named by MODIFIED_FILES, and appends an unnormalized path. The test then checks the
 * merged change list the executor returns. The 60-second timeout turns a hang on full streams into
 * a failure.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.dalverix.repoconnector.model.ChangeType;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryResourceChange;
import com.dalverix.repoconnector.services.hooks.HookExecutor;
import com.dalverix.repoconnector.services.hooks.SystemOperations;

/**
 * postCheckoutHook: the hook rewrites the MODIFIED_FILES list, and the changes are rebuilt from
 * what it leaves there.
 */
class HookExecutorTest {

    @Test
    @Timeout(60)
    void hookOutputIsMergedWithTheChanges() throws Exception {
        // The hook's relative names (hook.sh, list.tmp, the appended path) refer to this folder,
        // which is passed below as the checkout path.
        Path root = Files.createTempDirectory("hook");
        // drops b.properties, adds a generated file under a path to be normalized; prints more
        // than a pipe holds, on both streams
        Files.writeString(root.resolve("hook.sh"), "seq 20000; seq 20000 >&2\n"
                + "grep -v b.properties \"$MODIFIED_FILES\" > list.tmp\n"
                + "echo ./gen/../gen/extra.properties >> list.tmp\n"
                + "mv list.tmp \"$MODIFIED_FILES\"\n");
        ProjectData projectData = new ProjectData();
        projectData.setPostCheckOutHook("sh hook.sh");

        // The four changes cover each case. The added and renamed paths stay in the list, the hook
        // removes b.properties, and the delete is kept apart from the list.
        RepositoryResourceChange added = new RepositoryResourceChange(ChangeType.ADD, "a.properties", "a.properties");
        RepositoryResourceChange renamed = new RepositoryResourceChange(ChangeType.RENAME, "old.properties", "new.properties");
        RepositoryResourceChange dropped = new RepositoryResourceChange(ChangeType.MODIFY, "b.properties", "b.properties");
        RepositoryResourceChange deleted = new RepositoryResourceChange(ChangeType.DELETE, "gone.properties", "gone.properties");

        try (AnnotationConfigApplicationContext context = ConfigContext.of("", HookExecutor.class, SystemOperations.class)) {
            // Expected trace: deleted, then added and renamed in list order, then
            // ./gen/../gen/extra.properties normalized to gen/extra.properties as a MODIFY.
            // dropped is absent because the hook removed its path.
            List<RepositoryResourceChange> merged = context.getBean(HookExecutor.class)
                    .executePostCheckoutHook(projectData, root.toString(), List.of(added, renamed, dropped, deleted));

            // deletes first, then the hook's list: known paths keep their change, new ones are modifications
            assertEquals(List.of(deleted, added, renamed,
                                 new RepositoryResourceChange(ChangeType.MODIFY, "gen/extra.properties", "gen/extra.properties")),
                         merged);
        }
    }
}
