/*
 * Tests the save tool form rim_invoice_save_test by typing texts into largetextfield_tag and
 * clicking one toolbar item per text. After the script, the rim_invoice and rim_attach tables are
 * dumped, and hasRow checks single rows in that dump. Item baritemap saves invoices from a
 * response, baritemap1 updates fields of a named table, and baritemap3 runs operateType commands.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import host.Runner;

class InvoiceSaveTestPluginTest {

    /** Opens the save tool on the test data, then runs each text through the given toolbar item. */
    private static String run(String item, String... texts) {
        // Each call starts from data.json again, so tests do not share saved rows.
        StringBuilder script = new StringBuilder("data data.json\nopen rim_invoice_save_test\n");
        for (String text : texts) {
            // The item is pasted in as raw script text, so a caller can add further commands after
            // the click; the compare test uses this to print a field after every click.
            script.append("set largetextfield_tag ").append(text).append("\nclick ").append(item).append('\n');
        }
        return new Runner().base(Paths.get("src/test/resources/query")).run(script + "dump rim_invoice\ndump rim_attach");
    }

    private static boolean hasRow(String out, String id, String values) {
        // The id is a regex fragment, for example "\\d+" for any id. [^\\n]* keeps every value on
        // the same dumped row line as that id.
        return out.matches("(?s).*\\{\"id\":" + id + ",[^\\n]*" + values + ".*");
    }

    @Test
    void savesKnownTypesByCheckStateAndUpdatesBySerialNo() {
        // The second response repeats serial S8 with a new total; the row count of 8 shows it
        // updated S8 instead of adding a row. The text "null" is still answered with success.
        String out = run("baritemap",
                "{\"errcode\":\"0000\",\"data\":[{\"invoiceType\":\"26\",\"checkStatus\":\"1\",\"serialNo\":\"S8\",\"totalAmount\":\"100\"},"
                        + "{\"invoiceType\":\"27\",\"checkStatus\":\"0\",\"serialNo\":\"S9\"},{\"invoiceType\":\"22\",\"serialNo\":\"S10\"},"
                        + "{\"invoiceType\":\"99\",\"serialNo\":\"S11\"}]}",
                "{\"errcode\":\"0000\",\"data\":[{\"invoiceType\":\"26\",\"checkStatus\":\"1\",\"serialNo\":\"S8\",\"totalAmount\":\"120\"}]}",
                "null");
        assertTrue(out.contains("click baritemap\nsuccess: 操作成功\n> set largetextfield_tag null\n> click baritemap\nsuccess: 操作成功"), out);
        assertTrue(out.contains("dump rim_invoice (8 rows)"), out);
        assertTrue(hasRow(out, "\\d+", "\"serial_no\":\"S8\",[^\\n]*\"total_amount\":\"120\",[^\\n]*\"check_status\":\"1\""), out);
        assertTrue(hasRow(out, "\\d+", "\"serial_no\":\"S9\",[^\\n]*\"check_status\":\"0\""), out);
        // S10 has no checkStatus in its text but is stored with check_status "1".
        assertTrue(hasRow(out, "\\d+", "\"serial_no\":\"S10\",[^\\n]*\"check_status\":\"1\""), out);
    }

    @Test
    void updatesFieldsByTheirTypesOnKnownTables() {
        // rim_attach's create_time is stored with a time part added. xx_invoice is not a known
        // table, so it gives the error tip and row 2 keeps its data.json values.
        String out = run("baritemap1",
                "{\"tab\":\"rim_attach\",\"data\":[{\"id\":21,\"attach_category\":31,\"create_time\":\"2024-03-01\",\"creator\":7,\"attach_name\":\"a.pdf\"}]}",
                "{\"tab\":\"rim_invoice\",\"data\":[{\"id\":1,\"total_amount\":\"88.50\",\"tax_period\":\"202403\"}]}",
                "{\"tab\":\"xx_invoice\",\"data\":[{\"id\":2,\"total_amount\":\"1\",\"tax_period\":\"1\"}]}");
        assertTrue(out.contains("tip: 操作成功\n> set largetextfield_tag {\"tab\":\"xx_invoice\""), out);
        assertTrue(out.contains("tip: 操作错误1"), out);
        assertTrue(hasRow(out, "1", "\"total_amount\":\"88.50\",[^\\n]*\"tax_period\":\"202403\""), out);
        assertTrue(hasRow(out, "2", "\"total_amount\":\"0\",[^\\n]*\"tax_period\":\"202401\""), out);
        assertTrue(hasRow(out, "21", "\"attach_category\":31,\"attach_name\":\"a.pdf\",\"create_time\":\"2024-03-01 00:00:00\",[^\\n]*\"creator\":7"), out);
    }

    @Test
    void updatesTaxPeriodOfMatchingInvoicesFromTextAndFromLogs() {
        // The first text carries the invoice list itself. The second finds invoices from stored
        // logs by traceid "B", and traceid "none" matches nothing, which gives the "no executable
        // data" tip.
        String out = run("baritemap3",
                "{\"operateType\":\"updateTaxperiod\",\"zt\":\"2\",\"authenticateTime\":\"2024-02-10\",\"data\":{\"fpxx\":[{\"fphm\":\"N2\",\"skssq\":\"202402\"}]}}",
                "{\"operateType\":\"updateTaxperiod\",\"billType\":\"1\",\"taxNo\":\"T1\",\"traceid\":\"B\",\"createTimeStart\":\"2024-01-01\",\"zt\":\"1\"}",
                "{\"operateType\":\"updateTaxperiod\",\"traceid\":\"none\"}");
        assertTrue(out.contains("success: 操作成功\n> set"), out);
        assertTrue(out.contains("tip: 没有可执行的数据"), out);
        assertTrue(hasRow(out, "2", "\"authenticate_flag\":\"2\",\"authenticate_time\":\"2024-02-10 00:00:00\",\"tax_period\":\"202402\""), out);
        assertTrue(hasRow(out, "3", "\"authenticate_flag\":\"1\",\"tax_period\":\"202401\""), out);
        // Rows 4 and 5 match neither command and stay blank.
        assertTrue(hasRow(out, "4", "\"authenticate_flag\":\"\",\"tax_period\":\"\""), out);
        assertTrue(hasRow(out, "5", "\"authenticate_flag\":\"\",\"tax_period\":\"\""), out);
    }

    @Test
    void comparesLocalPeriodInvoicesWithLoggedAnswers() {
        // The first compare reports N2 and the one with the service name reports N1 and N2. The
        // one without taxPeriod finds no local invoices.
        String out = run("baritemap3\nvalue largetextfield1", "{\"operateType\":\"compare\",\"taxNo\":\"T1\",\"taxPeriod\":\"202401\"}",
                "{\"operateType\":\"compare\",\"taxNo\":\"T1\",\"taxPeriod\":\"202401\",\"service\":\"203065HQDQSKSSQHGJKSDKGXCLJG\"}",
                "{\"operateType\":\"compare\",\"taxNo\":\"T1\"}");
        assertTrue(out.contains("value largetextfield1: N2\n\n> set largetextfield_tag"), out);
        assertTrue(out.contains("value largetextfield1: N1\nN2\n\n> set largetextfield_tag"), out);
        assertTrue(out.contains("value largetextfield1: local invoices is empty\n> dump"), out);
    }
}
