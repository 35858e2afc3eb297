import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Makes the classes of Android AARs usable on a plain JVM class path:
 * java tools/AarClasses.java <dir with .aar files> <output classes dir>
 * Extracts classes.jar and libs/*.jar of every AAR into the output dir and
 * compiles R classes (R, R$id, R$string, ...) generated from each AAR's R.txt
 * into the package named by its AndroidManifest.xml.
 */
public class AarClasses {
    public static void main(String[] args) throws Exception {
        Path aarDir = Paths.get(args[0]);
        Path out = Paths.get(args[1]).toAbsolutePath().normalize();
        Files.createDirectories(out);
        // package -> (type -> (name -> declaration))
        Map<String, Map<String, Map<String, String>>> rClasses = new TreeMap<>();
        // type -> (name -> id), shared by all packages like an app's merged R
        Map<String, Map<String, Integer>> ids = new TreeMap<>();
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(aarDir)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) {
                ds.forEach(aars::add);
            }
        }
        Collections.sort(aars);
        Pattern pkgAttr = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"");
        for (Path aar : aars) {
            String pkg = null;
            List<String> rTxt = List.of();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            extractJar(in, out);
                        }
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = pkgAttr.matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    } else if (name.equals("R.txt")) {
                        rTxt = new String(zip.getInputStream(e).readAllBytes(), "UTF-8").lines().toList();
                    }
                }
            }
            if (pkg == null) continue;
            Map<String, Map<String, String>> types = rClasses.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : rTxt) {
                // "int id foo 0x0", "int[] styleable Foo { 0x0, 0x0 }", "int styleable Foo_bar 0"
                String[] p = line.trim().split("\\s+", 4);
                if (p.length < 4) continue;
                types.computeIfAbsent(p[1], k -> new TreeMap<>()).putIfAbsent(p[2], p[0] + " " + p[3]);
                ids.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], 0);
            }
        }
        // AARs carry placeholder ids (often 0x0, which View.setTag rejects): give every (type, name)
        // an aapt-like id 0x7fTTNNNN. Styleable entries keep their R.txt values.
        int typeId = 0;
        for (Map<String, Integer> names : ids.values()) {
            typeId++;
            int entry = 0;
            for (Map.Entry<String, Integer> n : names.entrySet()) n.setValue(0x7f000000 | typeId << 16 | entry++);
        }
        Path src = aarDir.resolve("r-src");
        List<File> sources = new ArrayList<>();
        for (var pkg : rClasses.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            for (var type : pkg.getValue().entrySet()) {
                sb.append("public static final class ").append(type.getKey()).append(" {\n");
                for (var field : type.getValue().entrySet()) {
                    String[] decl = field.getValue().split(" ", 2);
                    String value = decl[0].equals("int[]") ? "new int[] " + decl[1]
                            : type.getKey().equals("styleable") ? decl[1]
                            : "0x" + Integer.toHexString(ids.get(type.getKey()).get(field.getKey()));
                    sb.append("public static ").append(decl[0]).append(' ').append(field.getKey())
                            .append(" = ").append(value).append(";\n");
                }
                sb.append("}\n");
            }
            sb.append("}\n");
            Path file = src.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb);
            sources.add(file.toFile());
        }
        if (!sources.isEmpty()) {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
                boolean ok = javac.getTask(null, fm, null, List.of("-d", out.toString(), "-nowarn"), null,
                        fm.getJavaFileObjectsFromFiles(sources)).call();
                if (!ok) throw new IllegalStateException("compiling R classes failed");
            }
        }
        System.out.println("AarClasses: " + aars.size() + " AARs, " + sources.size() + " R classes -> " + out);
    }

    static void extractJar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
            Path target = out.resolve(name).normalize();
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
