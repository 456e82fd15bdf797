// Stand-in for the platform's file service factory; the folder is -Dkd.fileservice.dir or a temp folder.
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService(Paths.get(System.getProperty("kd.fileservice.dir",
            Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString())).toAbsolutePath());

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
