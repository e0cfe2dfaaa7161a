/*
 * Build step (run by exec-maven-plugin in generate-sources) that does what the Android Gradle
 * plugin would: unpacks the AARs that Maven copied to target/aars, links the app's resources with
 * Debian's aapt v1 into target/app.ap_, keeps every id of the hand-written R classes (generated
 * public.xml, checked against aapt's R.txt) and writes R classes for the library packages.
 *
 * Usage: java src/build/AndroidBuild.java <framework-res.apk>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Every path is relative to the working directory, so the step has to run from the project
     * root where target and src sit.
     */
    static final Path TARGET = Paths.get("target");
    static final Path APP_RES = Paths.get("src/main/res");
    static final Path PUBLIC_RES = TARGET.resolve("public-res");
    static final Path LIB_RES = TARGET.resolve("aar-res");
    static final Path GEN_R = TARGET.resolve("generated-sources/r");
    /** Library packages whose R class is hand-written in src/main/java. */
    static final Set<String> HAND_WRITTEN_R = Set.of("androidx.lifecycle.runtime", "androidx.navigation.common");
    /**
     * Matches only fields with a decimal value, e.g. "public static int app_name = 2131099648;";
     * hex values and int[] fields are not picked up.
     */
    static final Pattern R_FIELD = Pattern.compile("public static int (\\w+) = (\\d+);");
    /**
     * A matching line sets the resource type for every field read after it, until the next inner
     * class.
     */
    static final Pattern R_CLASS = Pattern.compile("public static final class (\\w+)");

    /** Library resource folders with their manifest package and R.txt. */
    record Lib(Path res, String pkg, List<String> symbols) {}

    /**
     * The steps run in a fixed order: public.xml has to exist before aapt runs because its folder
     * is one of the -S inputs, and library R classes are written only after the pinned ids were
     * confirmed against R.txt.
     */
    public static void main(String[] args) throws Exception {
        String frameworkRes = args[0];
        List<Lib> libs = new ArrayList<>();
        Set<String> mainAars = new HashSet<>();
        // Only main AARs yield a Lib; their file names are remembered so the test loop below does
        // not unpack the same AAR again.
        for (Path aar : list(TARGET.resolve("aars/main"))) {
            mainAars.add(aar.getFileName().toString());
            libs.add(unpack(aar, TARGET.resolve("classes"), true));
        }
        for (Path aar : list(TARGET.resolve("aars/test"))) {
            // Test-only AARs add classes to target/test-classes and never resources.
            if (!mainAars.contains(aar.getFileName().toString())) unpack(aar, TARGET.resolve("test-classes"), false);
        }

        // Resources that exist, by "type/name".
        Set<String> defined = new HashSet<>();
        collectDefined(APP_RES, defined);
        for (Lib lib : libs) if (lib.res != null) collectDefined(lib.res, defined);

        // Insertion order follows the R files, which is the order the public entries appear in
        // public.xml.
        Map<String, Long> pinned = new LinkedHashMap<>();
        Set<String> rIds = new TreeSet<>();
        Map<String, Integer> typeIds = new HashMap<>();
        readR(Paths.get("src/main/java/com/dordemex/gemini/R.java"), pinned, rIds, defined, typeIds);
        // The throwaway id set means only the app's id names get declared as items, while this
        // class's ids and type ids still land in pinned and typeIds; typeIds uses putIfAbsent, so
        // the app's R wins when both give a type.
        readR(Paths.get("src/main/java/androidx/lifecycle/runtime/R.java"), pinned, new TreeSet<>(), defined, typeIds);
        writePublic(pinned, rIds, defined, typeIds);

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes,
                "-S", APP_RES.toString(), "-S", PUBLIC_RES.toString()));
        // Library folders follow the app and public.xml folders, in the sorted AAR order that list
        // returns.
        for (Lib lib : libs) if (lib.res != null) { cmd.add("-S"); cmd.add(lib.res.toString()); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        // aapt's generated Java goes to this scratch folder and is not used; the values are read
        // back from R.txt instead.
        Path scratch = TARGET.resolve("aapt-r");
        Files.createDirectories(scratch);
        // --output-text-symbols with the target folder makes aapt write target/R.txt, which is
        // read just below.
        cmd.addAll(List.of("-J", scratch.toString(), "--output-text-symbols", TARGET.toString(),
                "-F", TARGET.resolve("app.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) fail("aapt failed");

        Map<String, String> symbols = new HashMap<>();
        for (String line : Files.readAllLines(TARGET.resolve("R.txt"))) {
            // An R.txt line reads like "int string app_name 0x7f0b0001", giving the key "string
            // app_name"; the split limit of 4 keeps a styleable array such as "{ 0x7f010000,
            // 0x7f010001 }" whole in f[3].
            String[] f = line.split(" ", 4);
            symbols.put(f[1] + " " + f[2], f[3]);
        }
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, Long> e : pinned.entrySet()) {
            String[] tn = e.getKey().split("/");
            // Style names were pinned with dots but R.txt writes underscores, so "style/Theme.App"
            // is looked up as "style Theme_App".
            String actual = symbols.get(tn[0] + " " + tn[1].replace('.', '_'));
            // Long.decode accepts the 0x prefix of R.txt values; an id aapt did not emit at all
            // counts as a mismatch too.
            if (actual == null || Long.decode(actual) != (long) e.getValue())
                wrong.add(e.getKey() + " is " + actual + ", R.java says 0x" + Long.toHexString(e.getValue()));
        }
        if (!wrong.isEmpty()) fail("resource ids differ from the hand-written R classes:\n  " + String.join("\n  ", wrong));
        writeLibraryR(libs, symbols);
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Sorting keeps the unpack order, and so the -S order and the order classes overwrite each
        // other, stable between runs.
        try (Stream<Path> s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList(); }
    }

    /** Extracts an AAR's classes into classesDir and, for main AARs, its res into target/aar-res. */
    static Lib unpack(Path aar, Path classesDir, boolean withRes) throws IOException {
        // Each AAR gets its own folder named after the file, e.g. core-1.2.0.aar unpacks to
        // target/aar-res/core-1.2.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path res = LIB_RES.resolve(name);
        String pkg = null;
        List<String> symbols = List.of();
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and any jar under libs/ go into the same classes folder, so a later
                // AAR overwrites a class file at the same path.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { extractJar(in, classesDir); }
                } else if (n.equals("AndroidManifest.xml")) {
                    // pkg stays null when the manifest has no package attribute, and such a
                    // library later gets no R class.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    symbols = Arrays.asList(read(zip, e).split("\n"));
                } else if (withRes && n.startsWith("res/")) {
                    String[] parts = n.split("/");
                    Matcher v = Pattern.compile("-v(\\d+)$").matcher(parts[1]);
                    // Folders qualified for API levels above 29 are skipped, e.g. values-v31 is
                    // dropped while values-v21 is kept.
                    if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    if (n.endsWith(".xml")) {
                        String xml = read(zip, e);
                        // Outside values folders, "@id/" references become "@+id/", so an id used
                        // only by reference is declared there and collectDefined finds it through
                        // ID_REF.
                        xml = parts[1].startsWith("values") ? rewriteValues(xml) : xml.replace("\"@id/", "\"@+id/");
                        Files.writeString(out, xml);
                    } else {
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    }
                    hasRes = true;
                }
            }
        }
        // res is null when nothing was written, as for every test AAR, which keeps such folders
        // out of the aapt command.
        return new Lib(hasRes ? res : null, pkg, symbols);
    }

    /** The rewrites aapt v1 needs in library values files. */
    static String rewriteValues(String xml) {
        // Each rewrite is a plain regex: <id name="x"/> becomes <item type="id" name="x"/>, format
        // is dropped from attr elements naming an android: attribute in either attribute order,
        // and a dimen holding a bare number or percentage, e.g. 50%p or 0.5, becomes a fraction
        // item.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
        return xml.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>",
                "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void extractJar(InputStream jar, Path dir) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            // Every entry not skipped here lands at its own path under dir, replacing a file
            // already there.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                    || n.equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The tag name is taken as the resource type, except that item needs a type attribute and tags
     * ending in array map to array.
     */
    static final Pattern VALUE = Pattern.compile(
            "<(item|color|string|style|dimen|bool|integer|attr|array|string-array|integer-array|plurals|drawable|fraction)\\b([^>]*)>");
    static final Pattern ID_REF = Pattern.compile("@\\+id/([\\w.]+)");

    static void collectDefined(Path res, Set<String> defined) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                // The type is the folder name up to its first dash, e.g. drawable-hdpi gives
                // drawable.
                String folder = f.getParent().getFileName().toString();
                String type = folder.split("-")[0];
                String file = f.getFileName().toString();
                String text = file.endsWith(".xml") ? Files.readString(f) : "";
                if (type.equals("values")) {
                    Matcher m = VALUE.matcher(text);
                    while (m.find()) {
                        String tag = m.group(1), attrs = m.group(2);
                        Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(attrs);
                        if (!name.find() || name.group(1).startsWith("android:")) continue;
                        Matcher t = Pattern.compile("type=\"([^\"]+)\"").matcher(attrs);
                        // An item without a type attribute, such as an entry inside a style, gives
                        // null and is skipped.
                        String rtype = tag.equals("item") ? (t.find() ? t.group(1) : null)
                                : tag.endsWith("array") ? "array" : tag;
                        if (rtype != null) defined.add(rtype + "/" + name.group(1));
                    }
                } else {
                    // The name is the file name up to its first dot, so ic_launcher.9.png gives
                    // drawable/ic_launcher.
                    defined.add(type + "/" + file.substring(0, file.indexOf('.')));
                }
                Matcher ids = ID_REF.matcher(text);
                while (ids.find()) defined.add("id/" + ids.group(1));
            }
        }
    }

    /** Reads a hand-written R class: "type/name" to id, for the resources that exist. */
    static void readR(Path r, Map<String, Long> out, Set<String> ids, Set<String> defined,
            Map<String, Integer> typeIds) throws IOException {
        // type is null until the first inner class line, so field lines are expected only after
        // one.
        String type = null;
        for (String line : Files.readAllLines(r)) {
            Matcher c = R_CLASS.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = R_FIELD.matcher(line);
            if (f.find() && !type.equals("styleable")) {
                // Style fields use underscores for the dots of the resource name, so Theme_App is
                // pinned as style/Theme.App.
                String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
                long id = Long.parseLong(f.group(2));
                // The type id is bits 16 to 23 of the id, e.g. 0x7f0b0001 gives 0x0b; the first id
                // seen for a type name sets it.
                typeIds.putIfAbsent(type, (int) ((id >> 16) & 0xff));
                if (type.equals("id")) ids.add(name);
                // Ids are pinned whether or not a resource file declares them; other fields only
                // when collectDefined found the resource, so fields for resources that no longer
                // exist are left out.
                if (type.equals("id") || defined.contains(type + "/" + name)) out.put(type + "/" + name, id);
            }
        }
    }

    /**
     * public.xml with every id of the hand-written R class. aapt v1 aborts unless type 0x01 is attr
     * or empty, so every other type is pinned too, at a free type id from 0x02 up.
     */
    static void writePublic(Map<String, Long> pinned, Set<String> rIds, Set<String> defined,
            Map<String, Integer> typeIds) throws IOException {
        Map<Integer, Set<Integer>> usedEntries = new HashMap<>();
        // Starting with every type id the R classes use keeps new type ids below from colliding
        // with them.
        for (int typeId : typeIds.values()) usedEntries.put(typeId, new HashSet<>());
        for (long id : pinned.values()) usedEntries.get((int) ((id >> 16) & 0xff)).add((int) (id & 0xffff));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each app id is declared as an item so aapt creates it even when no resource file does.
        for (String id : rIds) xml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        for (Map.Entry<String, Long> e : pinned.entrySet()) appendPublic(xml, e.getKey(), e.getValue());
        Map<String, String> firstOfType = new TreeMap<>();
        // Sorting makes the alphabetically first defined name of each type its representative.
        for (String d : new TreeSet<>(defined)) firstOfType.putIfAbsent(d.split("/")[0], d);
        int nextType = 2;
        for (Map.Entry<String, String> e : firstOfType.entrySet()) {
            if (hasPinned(pinned, e.getKey())) continue;
            Integer typeId = typeIds.get(e.getKey());
            if (typeId == null) {
                while (usedEntries.containsKey(nextType)) nextType++;
                typeId = nextType;
            }
            int entry = 0;
            Set<Integer> used = usedEntries.computeIfAbsent(typeId, k -> new HashSet<>());
            while (used.contains(entry)) entry++;
            used.add(entry);
            // With 0x7f in the top byte, type 0x06 and entry 0 give 0x7f060000.
            appendPublic(xml, e.getValue(), 0x7f000000L | ((long) typeId << 16) | entry);
        }
        Files.createDirectories(PUBLIC_RES.resolve("values"));
        Files.writeString(PUBLIC_RES.resolve("values/public.xml"), xml.append("</resources>\n"));
    }

    static boolean hasPinned(Map<String, Long> pinned, String type) {
        return pinned.keySet().stream().anyMatch(k -> k.startsWith(type + "/"));
    }

    static void appendPublic(StringBuilder xml, String key, long id) {
        String[] tn = key.split("/");
        xml.append("  <public type=\"").append(tn[0]).append("\" name=\"").append(tn[1])
                .append("\" id=\"0x").append(Long.toHexString(id)).append("\"/>\n");
    }

    /** One R class per library package, with the library's symbols at their final values. */
    static void writeLibraryR(List<Lib> libs, Map<String, String> symbols) throws IOException {
        // Tree maps sort packages, inner classes and fields, so the same input gives the same
        // files; AARs sharing a package merge into one R class.
        Map<String, Map<String, TreeMap<String, String>>> byPkg = new TreeMap<>();
        for (Lib lib : libs) {
            // Libraries with no package, a hand-written R class or no R.txt get no generated
            // class.
            if (lib.pkg == null || HAND_WRITTEN_R.contains(lib.pkg) || lib.symbols.isEmpty()) continue;
            Map<String, TreeMap<String, String>> classes = byPkg.computeIfAbsent(lib.pkg, k -> new TreeMap<>());
            for (String line : lib.symbols) {
                String[] f = line.trim().split(" ", 4);
                if (f.length < 4) continue;
                // The library's R.txt supplies only type and name; the value comes from the app's
                // R.txt, and symbols aapt did not emit are left out.
                String value = symbols.get(f[1] + " " + f[2]);
                if (value == null) continue;
                // The stored text is the value type plus the final value, e.g. "int 0x7f0b0001" or
                // "int[] { 0x7f010000 }".
                classes.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], f[0] + " " + value);
            }
        }
        for (Map.Entry<String, Map<String, TreeMap<String, String>>> pkg : byPkg.entrySet()) {
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> cls : pkg.getValue().entrySet()) {
                java.append("  public static final class ").append(cls.getKey()).append(" {\n");
                for (Map.Entry<String, String> field : cls.getValue().entrySet()) {
                    String[] tv = field.getValue().split(" ", 2);
                    // int[] values keep R.txt's brace list, which Java accepts as an array
                    // initializer; the fields are not final.
                    java.append("    public static ").append(tv[0].equals("int[]") ? "int[]" : "int").append(' ')
                            .append(field.getKey()).append(" = ").append(tv[1]).append(";\n");
                }
                java.append("  }\n");
            }
            // The file path mirrors the package, e.g. androidx.core gives
            // target/generated-sources/r/androidx/core/R.java.
            Path out = GEN_R.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, java.append("}\n"));
        }
    }

    static void fail(String message) {
        // Exiting with status 1 makes the exec step, and with it the Maven build, fail.
        System.err.println(message);
        System.exit(1);
    }
}
