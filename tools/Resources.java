/*
 * Builds Android resources for the app and its library archives by rewriting XML on disk and
 * calling the aapt tool, with main running the whole pipeline and the static helpers doing
 * listing, unzipping, regex extraction and process runs. State passes through files under target:
 * unpacked archives in the work folder, plus a generated manifest, public.xml and ids.xml, feed
 * one aapt link. That link's R.txt is then checked against ids parsed from the committed R.java
 * and supplies the values for the generated library R classes. The steps must run in order, since
 * each reads files the previous one wrote, and any mismatch or failing tool stops the run with an
 * exception.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The build's resource step (run by Maven in generate-sources, from the project folder): unpacks the
 * library AARs, links all resources with aapt v1 so that every resource keeps its id from the
 * committed R.java, writes the libraries' R classes and Robolectric's test_config.properties.
 * Optional argument: the app's res folder (default src/main/res).
 */
public class Resources {
    /**
     * Both paths are absolute; W is wiped at the start of every run, which matters because library
     * XML is rewritten in place there.
     */
    static final Path T = Path.of("target").toAbsolutePath(), W = T.resolve("aar/work");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk", APP = "family.mcd.admin";
    /**
     * Matches only the compact form with no spaces around '=', capturing the field name and its
     * hex literal.
     */
    static final Pattern FIELD = Pattern.compile("public static int (\\w+)=(0x\\w+);");

    public static void main(String[] args) throws Exception {
        // Relative defaults resolve against the working directory, so the program must start in
        // the project folder.
        Path res = Path.of(args.length > 0 ? args[0] : "src/main/res").toAbsolutePath();
        Path manifest = Path.of("src/main/AndroidManifest.xml").toAbsolutePath();
        // Clearing old output first keeps stale unpacked files or R classes of removed libraries
        // from surviving into this run.
        delete(W);
        delete(T.resolve("generated-sources/r"));
        // The dump output is scanned for framework attr names; the set later decides which
        // android: attributes aapt can accept.
        Set<String> framework = new HashSet<>(all(exec(true, "aapt", "dump", "resources", FRAMEWORK), "android:attr/(\\w+):"));

        // Steps 1-2: unpack each AAR and its jars; test-only AARs go to test-classes.
        Map<String, Path> main = aars("main");
        // Only the test scope is unpacked; an archive also listed in the main scope puts its
        // classes in classes, any other in test-classes.
        for (Map.Entry<String, Path> aar : aars("test").entrySet()) {
            Path dir = W.resolve(aar.getKey());
            unzip(aar.getValue(), dir);
            Path classes = T.resolve(main.containsKey(aar.getKey()) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.forEach(jars::add); }
            // Archives without a classes.jar are skipped rather than failing the run.
            for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classes);
        }
        // Dependents first: with aapt v1 the first -S wins.
        Set<String> seen = new HashSet<>();
        List<String> order = new ArrayList<>();
        // visit emits dependencies before dependents, so reversing puts dependents first: if A
        // depends on B, visit yields [B, A], the reverse is [A, B], and A's -S precedes B's so A's
        // values win.
        for (String key : main.keySet()) visit(key, main, seen, order);
        Collections.reverse(order);

        // Step 3: library res with the rewrites aapt v1 needs.
        Map<String, String> macros = new HashMap<>();
        // All macros are collected before any file is rewritten, because a file may use a macro
        // that another library defines; a later definition of the same name overwrites an earlier
        // one.
        for (String key : order) for (Path f : xml(W.resolve(key + "/res")))
            for (Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f)); m.find(); )
                macros.put(m.group(1), m.group(2));
        Set<String> ids = new TreeSet<>();
        // The app's res folder and the public folder come before every library folder, so under
        // first-wins their definitions and pinned ids take precedence.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
            "--non-constant-id", "--max-res-version", "29", "-M", W.resolve("AndroidManifest.xml").toString(), "-I", FRAMEWORK,
            "-F", T.resolve("resources.ap_").toString(), "-J", W.resolve("r").toString(), "--output-text-symbols",
            W.resolve("r").toString(), "-S", res.toString(), "-S", W.resolve("public").toString()));
        for (String key : order) {
            Path dir = W.resolve(key);
            // Library id names are gathered so ids.xml declares each of them.
            if (Files.exists(dir.resolve("R.txt"))) ids.addAll(all(Files.readString(dir.resolve("R.txt")), "(?m)^int id (\\w+) "));
            if (!Files.isDirectory(dir.resolve("res"))) continue;
            for (Path f : xml(dir.resolve("res"))) {
                // A reference to a macro that no library defines has no value here, so the
                // replacement throws and stops the run.
                String text = Pattern.compile("@macro/(\\w+)").matcher(Files.readString(f)).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
                // Only values folders hold definitions; layouts and other XML get macro
                // substitution alone.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    // Removes macro definitions and converts shorthand aapt v1 does not read, e.g.
                    // a dimen of 50% becomes a fraction-format dimen item.
                    text = text.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                    // Framework attrs keep their name but lose any format; unknown ones become a
                    // string attr renamed with an underscore, e.g. android:foo becomes
                    // android_foo.
                    text = Pattern.compile("<attr ([^>]*)name=\"android:(\\w+)\"([^>]*)>").matcher(text).replaceAll(m -> framework.contains(m.group(2))
                        ? ("<attr " + m.group(1) + "name=\"android:" + m.group(2) + "\"" + m.group(3) + ">").replaceAll(" format=\"[^\"]*\"", "")
                        : "<attr name=\"android_" + m.group(2) + "\" format=\"string\"/>");
                }
                Files.writeString(f, text);
            }
            command.addAll(List.of("-S", dir.resolve("res").toString()));
        }

        // Step 4: public.xml and ids.xml from the committed R.java; the manifest without attributes API 29 lacks.
        StringBuilder pub = new StringBuilder("<resources>\n");
        // Keyed "type name" and kept in file order, so any mismatch report follows R.java.
        Map<String, String> committed = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(Path.of("src/main/java/family/mcd/admin/R.java"))) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line), f = FIELD.matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) {
                committed.put(type + " " + f.group(1), f.group(2));
                if (type.equals("id")) ids.add(f.group(1));
                // Style resource names use dots where the Java field uses underscores, so
                // Theme_App is published as Theme.App.
                String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
                pub.append("<public type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"").append(f.group(2)).append("\"/>\n");
            }
        }
        write(W.resolve("public/values/public.xml"), pub + "</resources>\n");
        StringBuilder idXml = new StringBuilder("<resources>\n");
        for (String id : ids) idXml.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
        write(W.resolve("public/values/ids.xml"), idXml + "</resources>\n");
        // Drops manifest attributes the framework does not define; kept ones are quoted so any $
        // or backslash in a value is copied literally.
        write(W.resolve("AndroidManifest.xml"), Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(Files.readString(manifest))
            .replaceAll(m -> framework.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : ""));

        // Step 5: link.
        Files.createDirectories(W.resolve("r"));
        exec(false, command.toArray(String[]::new));

        // Step 6: every committed id must be the id aapt gave.
        Map<String, String> linked = new HashMap<>();
        // R.txt lines look like "int type name value" or "int[] styleable name { ... }"; the key
        // is "type name" and the value is the rest of the line.
        for (Matcher m = Pattern.compile("(?m)^int(?:\\[\\])? (\\w+) (\\w+) (.*)$").matcher(Files.readString(W.resolve("r/R.txt"))); m.find(); )
            linked.put(m.group(1) + " " + m.group(2), m.group(3));
        List<String> wrong = new ArrayList<>();
        // Case is ignored because hex spelling may differ; an id missing from R.txt gives null,
        // which never matches and is reported as "aapt null".
        committed.forEach((k, v) -> { if (!v.equalsIgnoreCase(linked.get(k))) wrong.add(k + ": R.java " + v + ", aapt " + linked.get(k)); });
        if (!wrong.isEmpty()) {
            wrong.forEach(System.err::println);
            throw new IllegalStateException(wrong.size() + " resource ids differ from the committed R.java");
        }

        // Step 7: one R class per library package, with the linked values.
        Map<String, Set<String>> symbols = new TreeMap<>();
        for (String key : order) {
            Path dir = W.resolve(key);
            if (!Files.exists(dir.resolve("R.txt"))) continue;
            // Libraries sharing a package merge into one R class; the app's own package is skipped
            // because the committed R.java already covers it.
            String pkg = all(Files.readString(dir.resolve("AndroidManifest.xml")), "package=\"([^\"]+)\"").get(0);
            if (!pkg.equals(APP)) symbols.computeIfAbsent(pkg, p -> new TreeSet<>()).addAll(all(Files.readString(dir.resolve("R.txt")), "(?m)^int(?:\\[\\])? (\\w+ \\w+) "));
        }
        for (Map.Entry<String, Set<String>> lib : symbols.entrySet()) {
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            String open = null;
            for (String symbol : lib.getValue()) {
                String[] s = symbol.split(" ");
                // The sorted set keeps each type's symbols contiguous, so a class is closed and a
                // new one opened exactly when the type changes.
                if (!s[0].equals(open)) java.append(open == null ? "" : "    }\n").append("    public static final class ").append(open = s[0]).append(" {\n");
                // Symbols absent from the link get 0; array values start with "{" and are declared
                // int[].
                String value = linked.getOrDefault(symbol, "0");
                java.append("        public static int").append(value.startsWith("{") ? "[] " : " ").append(s[1]).append(" = ").append(value).append(";\n");
            }
            write(T.resolve("generated-sources/r/" + lib.getKey().replace('.', '/') + "/R.java"), java + (open == null ? "" : "    }\n") + "}\n");
        }

        // Step 8: Robolectric's binary resources mode reads this.
        write(T.resolve("test-classes/com/android/tools/test_config.properties"), "android_resource_apk=" + T.resolve("resources.ap_")
            + "\nandroid_merged_manifest=" + manifest + "\nandroid_custom_package=" + APP + "\n");
    }

    /** AARs copied by the build for one scope, by group.artifact. */
    static Map<String, Path> aars(String scope) throws IOException {
        // Keyed by file name minus the version suffix, e.g. "g.a-1.2.0.aar" becomes "g.a"; the
        // sorted map fixes the order in which roots are visited.
        Map<String, Path> found = new TreeMap<>();
        try (Stream<Path> s = Files.list(T.resolve("aar/" + scope))) {
            s.filter(p -> p.toString().endsWith(".aar")).forEach(p -> found.put(p.getFileName().toString().replaceAll("-\\d[^-]*\\.aar$", ""), p));
        }
        return found;
    }

    /** Adds key to order after the AARs its POM depends on. */
    static void visit(String key, Map<String, Path> aars, Set<String> seen, List<String> order) throws IOException {
        // Returning on a repeat key stops cycles and keeps each archive in order once.
        if (!seen.add(key)) return;
        // Reads the .pom beside the archive; dependencyManagement is cut so managed entries are
        // not taken as real dependencies.
        String pom = Files.readString(Path.of(aars.get(key).toString().replaceAll("aar$", "pom"))).replaceAll("(?s)<dependencyManagement>.*</dependencyManagement>", "");
        for (String dep : all(pom, "(?s)<dependency>(.*?)</dependency>")) {
            String name = all(dep, "<groupId>([^<]+)</groupId>").get(0) + "." + all(dep, "<artifactId>([^<]+)</artifactId>").get(0);
            // Dependencies that are not archives in this scope do not affect order.
            if (aars.containsKey(name)) visit(name, aars, seen, order);
        }
        order.add(key);
    }

    /**
     * Collects group 1 of every match, so each regex passed in needs a capturing group.
     */
    static List<String> all(String text, String regex) {
        List<String> found = new ArrayList<>();
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); ) found.add(m.group(1));
        return found;
    }

    static List<Path> xml(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // The list is built inside the try so the directory stream closes after collecting.
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(p -> p.toString().endsWith(".xml")).toList(); }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped; parent folders are created from file entries
                // instead.
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                // Copying from the zip stream reads only the current entry.
                Files.copy(in, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their parent folders, as Files.delete
            // needs empty directories.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Runs a command; returns its output if capture, else lets it print. Fails on a non-zero exit. */
    static String exec(boolean capture, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (capture) builder.redirectError(ProcessBuilder.Redirect.INHERIT); else builder.inheritIO();
        Process p = builder.start();
        String out = "";
        // All stdout is read before waitFor, so a large dump cannot block the child on a full
        // pipe; bytes decode with the default charset.
        if (capture) try (InputStream in = p.getInputStream()) { out = new String(in.readAllBytes()); }
        // The message names only the tool and its subcommand.
        if (p.waitFor() != 0) throw new IllegalStateException(command[0] + " " + command[1] + " failed");
        return out;
    }
}
