// Build helper (JDK only, run by exec-maven-plugin): Maven puts no AAR on a class path, so the
// classes.jar inside each AAR (classes, and the .kotlin_module files kotlinc needs for top-level
// functions) that copy-dependencies placed in <aar dir> is unpacked into <out dir>
// (target/classes), where kotlinc, javac and surefire all see it.
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnpackAarClasses {
    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        Path out = Path.of(args[1]);
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) continue;
                byte[] jar = zip.getInputStream(classes).readAllBytes();
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                        Path target = out.resolve(e.getName()).normalize();
                        if (!target.startsWith(out)) continue;
                        Files.createDirectories(target.getParent());
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
