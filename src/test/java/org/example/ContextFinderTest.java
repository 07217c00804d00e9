/*
 * Tests ContextFinder.main by writing Java source to a temporary file, capturing standard output,
 * and checking what it reports for a given line. The report names the innermost enclosing method
 * or class, its line range, and its javadoc text between the begin and end markers. A line outside
 * every declaration yields only the File type, and unparsable source yields an error line.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextFinderTest {
    /**
     * Line numbers count from 1: the class spans 3-12, the constructor 5-7 and count() 9-11; the
     * final empty element makes the text end with a newline.
     */
    private static final String SOURCE = String.join("\n",
            "import java.util.List;",
            "/** A shape. */",
            "class Shape {",
            "    int sides;",
            "    Shape() {",
            "        sides = 0;",
            "    }",
            "    /** Counts the sides. */",
            "    int count() {",
            "        return sides;",
            "    }",
            "}",
            "");

    /**
     * JUnit gives each test a fresh directory, so rewriting Shape.java never sees another test's
     * file.
     */
    @TempDir
    Path dir;

    private String run(String source, String line) throws Exception {
        Path file = dir.resolve("Shape.java");
        Files.writeString(file, source);
        // The real stream is saved so the finally block restores it even if main throws; otherwise
        // later tests would print into a stale buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ContextFinder.main(new String[] {file.toString(), line});
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void methodWithJavadocBeatsItsClass() throws Exception {
        assertEquals("type:Method\nrange:9-11\njavadoc:@@@begin@@@Counts the sides.\n@@@end@@@",
                run(SOURCE, "10"));
    }

    @Test
    void constructorIsReportedAsMethod() throws Exception {
        // The constructor has no javadoc, so the two markers are adjacent.
        assertEquals("type:Method\nrange:5-7\njavadoc:@@@begin@@@@@@end@@@", run(SOURCE, "6"));
    }

    @Test
    void lineInClassOutsideMethods() throws Exception {
        assertEquals("type:class\nrange:3-12\njavadoc:@@@begin@@@A shape.\n@@@end@@@", run(SOURCE, "4"));
    }

    @Test
    void innermostDeclarationWins() throws Exception {
        String source = String.join("\n",
                "class Outer {",
                "    static class Inner {",
                "        int field;",
                "    }",
                "    void run() {",
                "        Runnable r = new Runnable() {",
                "            public void run() {",
                "            }",
                "        };",
                "    }",
                "    Outer() {",
                "        class Local {",
                "            void local() {",
                "            }",
                "        }",
                "    }",
                "}",
                "");
        assertEquals("type:class\nrange:2-4\njavadoc:@@@begin@@@@@@end@@@", run(source, "3"));
        assertEquals("type:Method\nrange:7-8\njavadoc:@@@begin@@@@@@end@@@", run(source, "8"));
        assertEquals("type:Method\nrange:13-14\njavadoc:@@@begin@@@@@@end@@@", run(source, "14"));
    }

    @Test
    void lineOutsideEveryDeclaration() throws Exception {
        assertEquals("type:File\n", run(SOURCE, "1"));
    }

    @Test
    void unparsableFile() throws Exception {
        assertEquals("Error: Unable to parse the file.\n", run("class Broken { String s = \"open", "1"));
    }

    @Test
    void tooFewArgumentsPrintsUsageAndExits1() throws Exception {
        // A child JVM with the same class path is started so that main's exit status can be
        // asserted.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ContextFinder.class.getName(), "only-a-file")
                .redirectErrorStream(true)
                .start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(1, process.waitFor());
        // This expects the platform line separator, unlike the in-process checks, which expect a
        // plain newline.
        assertEquals("Usage: java -jar extract.jar <file_path> <line_number>" + System.lineSeparator(), output);
    }
}
