/*
 * File helpers around the platform's attachment file service: reading a stored file into memory,
 * copying a remote URL into a temporary folder there, and a shared stream reader that
 * AwsFpyService also uses. I/O errors are rethrown as UncheckedIOException.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 文件服务器中附件的内容
     */
    public static byte[] getAttachmentByte(String url) {
        // The stream is closed by try-with-resources after the whole content is read.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return readAll(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 下载网络文件并上传到文件服务器的临时目录，返回文件服务器中的地址
     */
    public static String downLoadAndUploadTemp(String url, String fileName) {
        try (InputStream in = new URL(url).openStream()) {
            // The whole remote file is held in memory before the upload.
            byte[] bytes = readAll(in);
            // A blank file name is replaced by a random UUID.
            String name = StringUtils.isBlank(fileName) ? UUID.randomUUID() : fileName;
            FileService service = FileServiceFactory.getAttachmentFileService();
            // Each upload gets its own random folder under /tempfile, so two files with the same
            // name do not collide; the path returned by upload is what callers store.
            return service.upload(new FileItem(name, "/tempfile/" + UUID.randomUUID() + "/" + name, new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads 8192-byte chunks until read stops returning data; the stream is not closed here.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
