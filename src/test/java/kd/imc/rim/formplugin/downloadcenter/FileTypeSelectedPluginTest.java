/*
 * Runs the invoice list with download_electric granted, which opens the file type dialog. It
 * enters an invalid list and then cancels, and checks that OK only shows the type tip, that cancel
 * just closes the dialog, and that no download center record is written.
 */
package kd.imc.rim.formplugin.downloadcenter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import host.Runner;

class FileTypeSelectedPluginTest {

    @Test
    void okRefusesUnknownTypesAndCancelClosesWithoutDownload() {
        String out = new Runner().base(Paths.get("src/test/resources/operate")).run(String.join("\n", "data data.json",
                "grant download_electric", "open rim_invoice", "select 1001", "click download_electric",
                "set file_types 1,4", "click btnok", "click btncancel", "dump bdm_download_center_v1"));
        assertTrue(out.endsWith("> click btnok\ntip: 请选择文件类型：1 PDF、2 OFD、3 XML\n> click btncancel\nclosed rim_filetype_selected\n"
                + "> dump bdm_download_center_v1\ndump bdm_download_center_v1 (0 rows)"), out);
    }
}
