/*
 * Reports which method, constructor or class declaration of a Java source file encloses a given
 * line, writing the answer to standard output for another tool to read. main reads and parses the
 * file. findClassAndMethodNodes then gathers class and interface declarations, their constructors
 * and every method, and findDeepestNodeByLine picks the innermost one spanning the line.
 * printNodeDetails writes that node's kind, its line span and its Javadoc text between marker
 * strings. Each helper takes the previous one's result and they share no state.
 */
package org.example;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Range;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;

public class ContextFinder {
    public static void main(String[] args) {
        // Fewer than two arguments exits with status 1; any arguments past the second are ignored.
        if (args.length < 2) {
            System.out.println("Usage: java -jar extract.jar <file_path> <line_number>");
            System.exit(1);
        }

        String filePath = args[0];
        String lineNumber_str = args[1];

        try {
            // A non-numeric line number throws here. The catch below prints the trace and exits
            // with an error status.
            int lineNumber = Integer.parseInt(lineNumber_str);
            String content = new String(Files.readAllBytes(Paths.get(filePath)));
            ParserConfiguration configuration = new ParserConfiguration();
            configuration.setLexicalPreservationEnabled(true);
            JavaParser parser = new JavaParser(configuration);
            // An empty parse result leads to the error message below, printed on standard output,
            // after which main returns normally with exit status 0.
            CompilationUnit cu = parser.parse(content).getResult().orElse(null);
            if (cu != null) {
                List<Node> classAndMethodNodes = findClassAndMethodNodes(cu);
                Optional<Node> deepestNode = findDeepestNodeByLine(classAndMethodNodes, lineNumber);
                printNodeDetails(deepestNode, lineNumber);
            } else {
                System.out.println("Error: Unable to parse the file.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static List<Node> findClassAndMethodNodes(CompilationUnit cu) {
        List<Node> classAndMethodNodes = new ArrayList<>();

        cu.accept(new VoidVisitorAdapter<Object>() {
            @Override
            public void visit(ClassOrInterfaceDeclaration cls, Object arg) {
                super.visit(cls, arg);
                classAndMethodNodes.add(cls);
                // Only constructors of class and interface declarations are collected, appended
                // right after their class.
                cls.getConstructors().forEach(constructor -> classAndMethodNodes.add(constructor));
            }

            @Override
            public void visit(MethodDeclaration method, Object arg) {
                // The add follows the visit of the body, so a method of a local or anonymous class
                // inside a method is listed before the method holding it.
                super.visit(method, arg);
                classAndMethodNodes.add(method);
            }
        }, null);

        return classAndMethodNodes;
    }

    /**
     * Picks one node whose lines include lineNumber, preferring methods and constructors over
     * classes. Among several matches of the same kind, the one later in the list wins, unless its
     * range encloses the earlier one: the list holds enclosing declarations after nested ones.
     */
    private static Optional<Node> findDeepestNodeByLine(List<Node> nodes, int lineNumber) {
        Map<String, Node> dict = new HashMap<>();
        BinaryOperator<Node> innermost =
                (known, later) -> later.containsWithinRange(known) ? known : later;
        for (Node node : nodes) {
            // Nodes without a range are skipped, so the chosen node always has one, which lets
            // printNodeDetails call get on its range.
            if (node.getRange().isPresent()) {
                Range nodeRange = node.getRange().get();
                if (nodeRange.begin.line <= lineNumber && nodeRange.end.line >= lineNumber) {
                    if (node instanceof MethodDeclaration || node instanceof ConstructorDeclaration) {
                        dict.merge("method", node, innermost);
                    } else if (node instanceof ClassOrInterfaceDeclaration) {
                        dict.merge("class", node, innermost);
                    }
                }
            }
        }
        // A method or constructor containing the line takes precedence over a class
        if (dict.containsKey("method")) {
            return Optional.of(dict.get("method"));
        } else if (dict.containsKey("class")) {
            return Optional.of(dict.get("class"));
        }
        return Optional.empty();
    }

    private static void printNodeDetails(Optional<Node> nodeOptional, int lineNumber) {
        // A line inside no collected declaration, such as an import line, yields "type:File"
        // alone.
        if (!nodeOptional.isPresent()) {
            System.out.println("type:File");
            return;
        }

        Node node = nodeOptional.get();

        if (node instanceof MethodDeclaration) {
            MethodDeclaration method = (MethodDeclaration) node;
            // Prints "type:Method", "range:12-20" and "javadoc:@@@begin@@@" on three lines, then
            // the Javadoc text (nothing if absent), then "@@@end@@@" with no trailing newline.
            System.out.printf("type:Method\nrange:%s-%s\njavadoc:@@@begin@@@",
                    method.getRange().get().begin.line, method.getRange().get().end.line);
            method.getJavadoc().ifPresent(javadoc -> System.out.printf("%s", javadoc.toText()));
            System.out.print("@@@end@@@");
        } else if (node instanceof ClassOrInterfaceDeclaration) {
            ClassOrInterfaceDeclaration cls = (ClassOrInterfaceDeclaration) node;
            // Classes are reported with the lowercase kind "class".
            System.out.printf("type:class\nrange:%s-%s\njavadoc:@@@begin@@@",
                    cls.getRange().get().begin.line, cls.getRange().get().end.line);
            cls.getJavadoc().ifPresent(javadoc -> System.out.printf("%s", javadoc.toText()));
            System.out.print("@@@end@@@");
        } else if (node instanceof ConstructorDeclaration) {
            ConstructorDeclaration constructor = (ConstructorDeclaration) node;
            // Constructors are reported with the same "Method" kind as methods.
            System.out.printf("type:Method\nrange:%s-%s\njavadoc:@@@begin@@@",
                    constructor.getRange().get().begin.line, constructor.getRange().get().end.line);
            constructor.getJavadoc().ifPresent(javadoc -> System.out.printf("%s", javadoc.toText()));
            System.out.print("@@@end@@@");
        }
    }
}
