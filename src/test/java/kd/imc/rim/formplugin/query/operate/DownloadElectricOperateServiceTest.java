/*
 * Tests download_electric, reusing DownloadOperateServiceTest's run and zipEntries. A selection
 * that includes 1003, a non-electric invoice, is refused with a list of the invalid invoices. A
 * valid selection opens rim_filetype_selected, and file types 1,3 must be chosen before the zip is
 * made.
 */
package kd.imc.rim.formplugin.query.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DownloadElectricOperateServiceTest {

    @Test
    void listsTheNonElectricInvoicesElseZipsTheChosenTaxFileTypes() throws IOException {
        String out = DownloadOperateServiceTest.run("grant download_electric\nselect 1001 1003\nclick download_electric\n"
                + "select 1001 1002\nclick download_electric\nset file_types 1,3\nclick btnok\nanswer yes");
        assertTrue(out.contains("> click download_electric\nmessage: 导出税局数电源文件失败 | "
                + "发票：031001900111_00012345非数电普票或者数电专票，只支持导出数电发票文件。\n> select 1001 1002\n"), out);
        assertTrue(out.contains("show form rim_filetype_selected {}\n> set file_types 1,3\n> click btnok\n"
                + "returned: {\"downOriginalTypes\":\"1,3\"}\nclosed rim_filetype_selected\n"
                + "confirm[download_electric]: 已将3个文件打包到下载中心，是否打开下载中心？\n> answer yes\n"
                + "show form bdm_download_center_v1 {}\nlist bdm_download_center_v1 (1 rows)\n"), out);
        // Only 1001 has both a .pdf and an .xml under /taxfile in SETUP, so three files are
        // packed.
        assertEquals("[24310000000000000001_1001.pdf, 24310000000000000001_1001.xml, 24310000000000000002_1002.pdf]",
                DownloadOperateServiceTest.zipEntries().toString());
    }
}
