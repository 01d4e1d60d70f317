// Build step that Maven runs before compiling (pom.xml, exec-maven-plugin): unpacks the AARs that
// Maven copied to target/aar, puts their classes on the class path (target/classes), links the
// app's and the libraries' resources with Debian's aapt into one apk, compiles the libraries' R
// classes and tells Robolectric where the manifest and the apk are.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class AndroidRes {
    public static void main(String[] args) throws Exception {
        // args[0] is the Maven build directory; classes, the generated sources and the apk all go
        // under it.
        Path target = Paths.get(args[0]).toAbsolutePath(), classes = target.resolve("classes"), gen = target.resolve("aapt-gen");
        Path manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath(), apk = target.resolve("app.apk");
        // The app's src/main/res is the first -S; each library's res directory is appended after
        // it further down.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen.toString(), "-F", apk.toString(), "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        try (Stream<Path> aars = Files.list(target.resolve("aar"))) {
            // Sorting fixes the order. Because unzip overwrites existing files, a class present in
            // two AARs ends up as the copy from the later file name.
            for (Path aar : aars.sorted().collect(Collectors.toList())) {
                // For example, target/aar/core-1.0.aar is extracted to target/aar-x/core-1.0.
                Path dir = target.resolve("aar-x").resolve(aar.getFileName().toString().replace(".aar", ""));
                unzip(aar, dir);
                unzip(dir.resolve("classes.jar"), classes);
                if (Files.isDirectory(dir.resolve("libs")))
                    try (Stream<Path> libs = Files.list(dir.resolve("libs"))) { for (Path jar : (Iterable<Path>) libs::iterator) unzip(jar, classes); }
                if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
                // Only AARs with a non-empty R.txt get a package in --extra-packages, so aapt
                // writes an R class under each such package.
                if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        // This must run before aapt, because it rewrites the library resource files that aapt is
        // about to read.
        adaptar(resDirs);
        Files.createDirectories(gen);
        for (Path res : resDirs) { aapt.add("-S"); aapt.add(res.toString()); }
        aapt.add("--extra-packages");
        aapt.add(String.join(":", packages));
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's own R is src/main/java/com/zenbera/estoycontigo/R.java; only the libraries' are compiled here.
        Files.delete(gen.resolve("com/zenbera/estoycontigo/R.java"));
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        try (Stream<Path> rs = Files.walk(gen)) {
            // The stream is looped as an Iterable so the body can throw IOException, which a
            // forEach lambda could not.
            for (Path r : (Iterable<Path>) rs.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Files.writeString(r, conLStar(Files.readString(r)));
                javac.add(r.toString());
            }
        }
        // Null streams send javac's output to the standard console. A non-zero result means at
        // least one R file did not compile.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) throw new IllegalStateException("javac failed");
        // The file goes into classes so that Robolectric finds it on the test class path under
        // com/android/tools.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=com.zenbera.estoycontigo\n");
    }

    /** Rewrites what Debian's aapt (v1, API 29) can't read in the libraries' resources. */
    static void adaptar(List<Path> resDirs) throws IOException {
        // One map serves every library, so a macro defined in one res tree can be used in another.
        // If a name is defined twice, the later file's value wins.
        Map<String, String> macros = new HashMap<>();
        List<Path> xmls = new ArrayList<>();
        for (Path res : resDirs) {
            // Resources newer than API 29 (android:lStar, @android:color/system_*) are left out.
            try (Stream<Path> dirs = Files.list(res)) {
                // The pattern matches qualifiers such as values-v31 or values-night-v33, but not
                // values-v21.
                for (Path d : dirs.collect(Collectors.toList())) if (d.getFileName().toString().matches(".*-v3\\d.*")) deleteTree(d);
            }
            try (Stream<Path> all = Files.walk(res)) { all.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add); }
        }
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path p : xmls) {
            String s = Files.readString(p);
            Matcher m = macro.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2));
            // replaceAll resets the macro matcher and removes the definitions just collected.
            // Percent dimens become items, for example <dimen name="x">50%</dimen> becomes <item
            // type="dimen" name="x">50%</item>.
            s = m.replaceAll("")
                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                    .replaceAll("\\s*<attr name=\"android:lStar\"/>", "")
                    .replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            // In layouts "@id/" becomes "@+id/", so aapt creates any id that a layout only refers
            // to.
            if (p.getParent().getFileName().toString().startsWith("layout")) s = s.replace("\"@id/", "\"@+id/");
            Files.writeString(p, s);
        }
        // This runs as a second pass because every macro must be collected from all files before
        // any reference can be resolved.
        Pattern ref = Pattern.compile("@macro/([\\w.]+)");
        for (Path p : xmls) {
            String s = Files.readString(p);
            while (ref.matcher(s).find()) s = ref.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            Files.writeString(p, s);
        }
    }

    /** Puts back core's ColorStateListItem_android_lStar (android.R.attr.lStar), which aapt can't know. */
    static String conLStar(String r) {
        // The greedy [^}]* makes group 1 end at the last 0x0101xxxx entry of the array, and group
        // 2 holds the rest up to the closing brace.
        Matcher m = Pattern.compile("(int\\[\\] ColorStateListItem = \\{[^}]*0x0101[0-9a-f]{4})([^}]*\\})").matcher(r);
        if (!m.find()) return r;
        // The number of comma-separated pieces in group 1 is the index of the inserted entry. For
        // { 0x010101a5, 0x0101031f, 0x7f030027 } it is 2.
        int sitio = m.group(1).split(",").length;
        StringBuffer sb = new StringBuffer();
        // Only the scalar index constants match, because the array line is declared as int[].
        Matcher idx = Pattern.compile("(int ColorStateListItem_\\w+ = )(\\d+);").matcher(r.substring(0, m.start()) + m.group(1) + ", 0x01010647" + m.group(2) + r.substring(m.end()));
        while (idx.find()) {
            int i = Integer.parseInt(idx.group(2));
            // Indexes at or after the inserted one move up by one. In the example, alpha at 2
            // becomes 3.
            idx.appendReplacement(sb, idx.group(1) + (i >= sitio ? i + 1 : i) + ";");
        }
        idx.appendTail(sb);
        // The new constant is placed before the alpha declaration. Without that declaration, the
        // array and indexes are still shifted but no lStar constant is added.
        return sb.toString().replace("int ColorStateListItem_alpha", "int ColorStateListItem_android_lStar = " + sitio + ";\n        public static final int ColorStateListItem_alpha");
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Parent directories are created for each file as needed, so directory entries
                // carry nothing. META-INF and module-info entries from the merged jars are
                // dropped.
                if (e.isDirectory() || e.getName().startsWith("META-INF/") || e.getName().endsWith("module-info.class")) continue;
                Path out = into.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        try (Stream<Path> all = Files.walk(p)) {
            // Reverse order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path q : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
