package kd.imc.rim.common.invoice.recognitionnew.task.handle;

/**
 * 发票文件下载
 */
public class FileHandleService {

    public static void startDownAwsFile(String fileState) {
        throw new UnsupportedOperationException("issue 3");
    }
}
