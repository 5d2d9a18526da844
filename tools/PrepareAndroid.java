/*
 * Unpacks each archive under target/aars/all into target/aar and extracts its jars into the main
 * or test class output. For main archives it also patches the resource folders with rewriteValues
 * and collects their manifest package names. Those folders and packages feed one aapt run, whose
 * APK a properties file under test-classes then points to. Finally relocatePlugin rewrites the
 * first jar under target/plugin. Missing directories list as empty, so absent inputs are skipped.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * The build's Android step, run by Maven before compiling (see pom.xml):
 * unpacks the AARs that Maven copied, puts their classes on the class paths, links the app's
 * resources with theirs through Debian's aapt (R sources and the resource APK), tells Robolectric
 * where those are, and makes the kotlin-android-extensions compiler plugin loadable by the plain
 * compiler that kotlin-maven-plugin runs.
 *
 * Arguments: basedir aapt framework-res.apk
 */
public class PrepareAndroid {

    /**
     * Set once by main to basedir/target. Every output path is resolved from it.
     */
    static Path target;

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        target = base.resolve("target");
        Path unpacked = target.resolve("aar");
        // An AAR in aars/all but not in this set counts as test-only. Membership decides both
        // where its classes go and whether its resources are linked.
        Set<String> mainAars = names(target.resolve("aars/main"));
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(target.resolve("aars/all"))) {
            String name = aar.getFileName().toString();
            // Example: foo-1.0.aar unpacks to target/aar/foo-1.0.
            Path dir = unpacked.resolve(name.replace(".aar", ""));
            unzip(aar, dir);
            // Main AARs' classes go with the main classes; test-only ones (androidx.test) with the tests.
            Path classes = target.resolve(mainAars.contains(name) ? "classes" : "test-classes");
            // Jars under libs are extracted first and classes.jar last. Since unzip replaces
            // existing files, classes.jar wins any name clash.
            List<Path> jars = new ArrayList<>(list(dir.resolve("libs")));
            jars.add(dir.resolve("classes.jar"));
            for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classes);
            if (!mainAars.contains(name)) continue;
            Path res = dir.resolve("res");
            // An empty res folder is skipped, so aapt gets no -S for it.
            if (Files.isDirectory(res) && list(res).size() > 0) {
                rewriteValues(res);
                resDirs.add(res.toString());
            }
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            // Only the first package attribute is taken. The TreeSet sorts and deduplicates, so
            // AARs sharing a package add one --extra-packages entry.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (m.find()) packages.add(m.group(1));
        }

        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        // -m creates package folders under -J, and --auto-add-overlay lets the library -S folders
        // listed after the app's add resources it lacks.
        List<String> aapt = new ArrayList<>(List.of(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) { aapt.add("-S"); aapt.add(res); }
        // Colon-joined packages make aapt emit an R class for each library package. -I gives
        // framework-res.apk as the base for android: references.
        aapt.addAll(List.of("-I", args[2], "--extra-packages", String.join(":", packages),
                "-J", r.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // Waiting is needed because the config below names the APK this run writes. A nonzero exit
        // aborts the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.telvavo.apparellat\n");

        relocatePlugin(list(target.resolve("plugin")).get(0), target.resolve("android-extensions-plugin.jar"));
    }

    /** aapt v1 reads neither `<id name=.../>` nor format= on an android: attr inside a declare-styleable. */
    static void rewriteValues(Path res) throws IOException {
        for (Path values : list(res)) {
            if (!values.getFileName().toString().startsWith("values")) continue;
            for (Path xml : list(values)) {
                String text = Files.readString(xml);
                // Example: <id name="foo"/> becomes <item type="id" name="foo"/>, and format is
                // dropped from android: attrs whether it is written after or before name. Only
                // double-quoted attributes in these orders match.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]+\"", "$1")
                        .replaceAll("<attr format=\"[^\"]+\" (name=\"android:[^\"]+\")", "<attr $1");
                // A file is written back only when a pattern changed it.
                if (!fixed.equals(text)) Files.writeString(xml, fixed);
            }
        }
    }

    /** The plugin jar is built for the embeddable compiler; the plain one keeps IntelliJ under com.intellij. */
    static void relocatePlugin(Path in, Path out) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Example: org/jetbrains/kotlin/com/intellij/psi/PsiElement maps to
                // com/intellij/psi/PsiElement. Every other name is kept.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/") ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] bytes = zin.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // A fresh entry carries only the name, since remapped class bytes may differ in
                // size from the source entry.
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(bytes);
            }
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Normalizing and then checking startsWith drops entries such as ../x that would
                // land outside dir. Parents are created per file, so directory entries are
                // skipped.
                Path to = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !to.startsWith(dir)) continue;
                Files.createDirectories(to.getParent());
                Files.copy(zin, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        // Sorting makes the extraction, overwrite and -S order repeatable between builds.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }
}
