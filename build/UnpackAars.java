import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step: unzips each AAR of a folder into a folder of its own name (for aapt's -S res), and
 * unzips its classes.jar and libs/*.jar into the given class folder.
 * Usage: java UnpackAars.java AAR_FOLDER CLASS_FOLDER
 */
public class UnpackAars {

    public static void main(String[] args) throws IOException {
        Path aars = Path.of(args[0]);
        Path classes = Path.of(args[1]);
        if (!Files.isDirectory(aars)) return;
        try (var list = Files.list(aars)) {
            for (Path aar : (Iterable<Path>) list.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                String name = aar.getFileName().toString();
                Path folder = aars.resolve(name.substring(0, name.length() - 4));
                unzip(Files.newInputStream(aar), folder);
                try (var jars = Files.walk(folder)) {
                    for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                        unzip(Files.newInputStream(jar), classes);
                    }
                }
            }
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
