/*
 * These tests run EncryptPasswords.encryptPasswordsFromFile on small XML texts written to a
 * temporary file. A password attribute outside comments whose value starts with ! must be replaced
 * by ChecksumHelper.encAsc of the rest. Commented ones must stay as they are, and a second run
 * must change nothing.
 */
package oracle.spatial.wfs.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import oracle.spatial.security.ChecksumHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptPasswordsTest {

    @TempDir
    Path dir;

    /**
     * Writes the text, runs the encryptor under a five-second preemptive timeout so a scan that
     * never ends fails the test, and returns the rewritten file.
     */
    private String run(String text) throws Exception {
        Path f = dir.resolve("conf.xml");
        Files.write(f, text.getBytes(StandardCharsets.UTF_8));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> EncryptPasswords.encryptPasswordsFromFile(f.toString()));
        return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    }

    @Test
    void marksPasswordsOutsideCommentsOnceAndLeavesCommentedOnes() throws Exception {
        String out = run("<c><!-- <ds password=\"!old\"/> --><ds password=\"!secret\"/></c>");
        assertEquals("<c><!-- <ds password=\"!old\"/> --><ds password=\"" + ChecksumHelper.encAsc("secret") + "\"/></c>", out);
        // The output no longer holds a !-prefixed value outside the comment, so a second run
        // leaves it unchanged.
        assertEquals(out, run(out));
    }

    @Test
    void markerInsideAnUnclosedCommentEndsTheScan() throws Exception {
        String text = "<c><!-- <ds password=\"!b\"/></c>";
        // The comment is never closed, so the marker stays inside it and the file must come back
        // unchanged within the timeout.
        assertEquals(text, run(text));
    }
}
