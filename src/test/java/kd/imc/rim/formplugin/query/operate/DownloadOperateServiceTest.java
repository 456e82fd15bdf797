/*
 * Tests the download operation of the rim_invoice list, which zips the selected invoices' files
 * into the download centre. Its SETUP and run are package-private so that
 * DownloadElectricOperateServiceTest can share them. SETUP loads data, registers attachment files
 * for 1001 and 1002 under /invoice and /taxfile, and opens the list. zipEntries then reads back
 * the zip's entry names.
 */
package kd.imc.rim.formplugin.query.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

class DownloadOperateServiceTest {
    /**
     * The final empty element makes the joined text end with a newline, so the appended script
     * starts on its own line.
     */
    static final String SETUP = String.join("\n", "data data.json", "file /invoice/1001.pdf invoice.txt", "file /invoice/1002.pdf invoice.txt",
            "file /taxfile/1001.pdf invoice.txt", "file /taxfile/1001.xml invoice.txt", "file /taxfile/1002.pdf invoice.txt", "open rim_invoice", "");

    static String run(String script) {
        return new Runner().base(Paths.get("src/test/resources/operate")).run(SETUP + script);
    }

    /** The names in the zip the download centre holds. */
    static List<String> zipEntries() throws IOException {
        // Takes the download-centre row with no filter, so it assumes exactly one zip was made.
        String url = QueryServiceHelper.queryOne("bdm_download_center_v1", "file_url", null).getString("file_url");
        List<String> names = new ArrayList<>();
        // try-with-resources closes the stream even if reading an entry fails.
        try (ZipInputStream zip = new ZipInputStream(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void zipsTheSelectedFilesAndYesOpensTheDownloadCentre() throws IOException {
        String out = run("grant download\nselect 1001 1002\nclick download\nanswer yes");
        assertTrue(out.contains("> click download\nconfirm[download]: 已将2个文件打包到下载中心，是否打开下载中心？\n> answer yes\n"
                + "show form bdm_download_center_v1 {}\nlist bdm_download_center_v1 (1 rows)\n"), out);
        // The zip name ends in a 14-digit timestamp.
        assertTrue(out.matches("(?s).*\"name\":\"发票文件_\\d{14}\\.zip\",\"file_url\":\"/downloadcenter/\\w+\\.zip\",\"file_size\":\\d+}"), out);
        // Entries are named invoice number, underscore, id.
        assertEquals("[24310000000000000001_1001.pdf, 24310000000000000002_1002.pdf]", zipEntries().toString());
    }

    @Test
    void refusesWithoutPermissionSelectionFilesOrOverTwoThousandRows() {
        // 2001 ids, one more than the 2000 limit.
        String many = IntStream.rangeClosed(1, 2001).mapToObj(String::valueOf).collect(Collectors.joining(" "));
        // The checks come in this order: permission, selection, files present, row limit. 1003 has
        // no registered file.
        String out = run("click download\ngrant download\nclick download\nselect 1003\nclick download\nselect " + many
                + "\nclick download\ndump bdm_download_center_v1");
        assertTrue(out.contains("> click download\nerror: 无“发票主表”的“发票下载”权限，请联系管理员。\n> grant download\n"
                + "> click download\ntip: 请先选择发票\n> select 1003\n> click download\ntip: 所选发票没有可下载的文件\n"), out);
        // No refused click writes a download-centre row.
        assertTrue(out.endsWith("> click download\ntip: 选择超过2000\n> dump bdm_download_center_v1\ndump bdm_download_center_v1 (0 rows)"), out);
    }
}
