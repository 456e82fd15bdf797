// Stand-in for the platform's file service: keeps files by URL in a local folder.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    private Path file(String url) {
        String relative = url.replaceAll("^[a-z]+://[^/]+", "").replaceAll("[^A-Za-z0-9._/\\-]", "_").replaceAll("^/+", "");
        Path path = root.resolve(relative).normalize();
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException("bad file url " + url);
        }
        return path;
    }

    /** Stores the item under its path and returns that path. */
    public String upload(FileItem item) {
        try {
            Path path = file(item.getPath());
            Files.createDirectories(path.getParent());
            Files.copy(item.getInputStream(), path, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return new ByteArrayInputStream(Files.readAllBytes(file(url)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return Files.exists(file(url));
    }

    public void delete(String url) {
        try {
            Files.deleteIfExists(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
