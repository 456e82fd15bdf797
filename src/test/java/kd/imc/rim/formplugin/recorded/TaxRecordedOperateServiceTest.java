/*
 * Tests the recorded-entry operations of the rim_invoice list: commit, revoke, and maintaining
 * time or purpose. start() loads data and starts a CloudServer stub, which the rim_aws url setting
 * points at. run() opens the list and grants all four operations before the test's own lines.
 * Tests check printed tips and messages plus dumps of the electronic invoice tables and select
 * logs.
 */
package kd.imc.rim.formplugin.recorded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.CloudServer;
import host.Runner;
import host.Settings;
import kd.bos.mvc.FormView;

class TaxRecordedOperateServiceTest {
    private Runner runner;
    private CloudServer server;

    @BeforeEach
    void start() throws Exception {
        runner = new Runner().base(Paths.get("src/test/resources/recorded"));
        server = CloudServer.start(0, Paths.get("src/test/resources/recorded/server.json"));
        runner.run("data data.json");
        Settings.put("rim_aws", "url", server.getUrl() + "aws/");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String... lines) {
        return runner.run("open rim_invoice\ngrant recorded_commit recorded_revoke maintain_recorded_time maintain_recorded_purpose\n"
                + String.join("\n", lines));
    }

    @Test
    void commitStoresDefaultsAndEditsThenSendsPerBuyerAndPurpose() {
        // Commit opens rim_tax_recorded_commit with default purpose and time, as dumped before any
        // edit. A future time and a time before the invoice date are each refused with a tip, and
        // then 2024-03-06 is accepted.
        String out = run("select 1001 1002 1003 1004 1007", "click recorded_commit", "dump rim_inv_elec_special",
                "set tax_recorded_purpose 03 4", "set tax_recorded_time 2099-01-01 4", "set tax_recorded_time 2024-02-01 4",
                "set tax_recorded_time 2024-03-06 4", "click btnok", "dump rim_select_log");
        assertTrue(out.matches("(?s).*\"id\":2001,[^\n]*\"02\",\"tax_recorded_time\":\"2024-03-05 00:00:00\".*"), out);
        assertTrue(out.contains("4\ntip: 税局入账时间不能大于当前时间\n> set tax_recorded_time 2024-02-01 4\ntip: 当前设置的税局入账时间小于发票的开票时间\n> set"), out);
        // Three succeed. 1007's org channel does not support recording, and the stub wants a login
        // for 1004's account.
        assertTrue(out.contains("closed rim_tax_recorded_commit\nmessage: 提交入账：成功3条，失败2条 | 发票：24440000000000000007 "
                + "该组织的收票通道不支持税局入账操作 / 24440000000000000004==数电账号需要登录\nsuccess: 正在处理中"), out);
        assertTrue(out.contains("1001,\"invoice_code\":\"\",\"invoice_no\":\"24440000000000000001\",\"invoice_type\":26,"
                + "\"buyer_tax_no\":\"91440300MA5T0001\",\"tax_recorded_status\":\"01\",\"tax_recorded_purpose\":\"03\",\"tax_recorded_time\":\"2024-03-06"), out);
        // One select-log row per operate type: the 02 row holds the stub's failure text, and the
        // 03 row covers two invoices.
        assertTrue(out.matches("(?s).*dump rim_select_log \\(2 rows\\).*\"fail_num\":1,\"success_num\":0,\"total_num\":1,"
                + "\"description\":\"not held by the tax service: 310020240000000003\",\"select_type\":\"7\",\"operate_type\":\"02\".*"
                + "\"total_num\":2,\"select_type\":\"7\",\"operate_type\":\"03\".*\"handle_status\":\"3\".*"), out);
    }

    @Test
    void commitRefusesWithoutGrantSelectionOrValidInvoices() {
        // Without a grant, the click prints nothing.
        assertTrue(runner.run("open rim_invoice\nselect 1001\nclick recorded_commit").endsWith("> click recorded_commit"));
        // An empty select gives a tip. The invalid invoices are reported in selection order:
        // missing serial, missing type, and status not unrecorded.
        String out = run("select", "click recorded_commit", "select 1011 1010 1005", "click recorded_commit");
        assertTrue(out.contains("tip: 请先选择发票"), out);
        assertTrue(out.endsWith("message: 提交入账：成功0条，失败3条 | 发票：11的流水号不能为空 / 发票：10的发票类型不能为空 / "
                + "发票：24440000000000000005的入账状态不等于未入账，请选择未入账数据"), out);
    }

    @Test
    void commitRefusesAnEmptiedPurpose() {
        // The quoted "" sets the purpose to an empty value, which btnok rejects.
        String out = run("select 1001", "click recorded_commit", "set tax_recorded_purpose \"\" 0", "click btnok");
        assertTrue(out.endsWith("> click btnok\ntip: 发票：24440000000000000001的税局入账用途不能为空"), out);
    }

    @Test
    void commitSendsPagesOfTheConfiguredSize() {
        // A page size of 1 splits two invoices into two requests. (?!\\1) below requires the two
        // batch numbers to differ.
        Settings.put("rim_config", "recorded_size_4", "1");
        String out = run("select 1001 1002", "click recorded_commit", "set tax_recorded_purpose 03 1", "click btnok", "dump rim_select_log");
        assertTrue(out.matches("(?s).*dump rim_select_log \\(2 rows\\)\n[^\n]*\"batch_no\":\"(RC\\w+)\"[^\n]*\"total_num\":1,"
                + "[^\n]*\n[^\n]*\"batch_no\":\"(?!\\1)RC\\w+\"[^\n]*\"total_num\":1,[^\n]*"), out);
    }

    @Test
    void revokeOnlyRecordedInvoicesAfterConfirm() {
        // Revoke refuses unrecorded 1002 before asking. Only all-recorded 1005 reaches the
        // confirm, and yes writes a select-account row with purpose 06.
        String out = run("select 1005 1002", "click recorded_revoke", "select 1005", "click recorded_revoke", "answer yes",
                "dump rim_select_account");
        assertTrue(out.contains("message: 撤销入账：成功0条，失败2条 | 发票：24440000000000000002的入账状态不等于已入账"), out);
        assertTrue(out.contains("confirm[recorded_revoke]: 是否确认撤销入账？\n> answer yes\nsuccess: 正在处理中"), out);
        assertTrue(out.matches("(?s).*\"serial_no\":\"S5\",\"batch_no\":\"RC\\w+\"[^\n]*\"deduction_purpose\":\"06\",\"handle_status\":\"3\".*"), out);
    }

    @Test
    void maintainPurposeShowsTheFirstAndUpdatesAllSelected() {
        // The dialog shows the purpose of the first selected invoice (1002) and hides the time
        // field.
        String out = run("select 1002 1001", "click maintain_recorded_purpose");
        assertTrue(out.endsWith("visible tax_recorded_time=false"), out);
        assertEquals("03", FormView.current().getModel().getValue("tax_recorded_purpose"));
        out = runner.run("set tax_recorded_purpose 02\nclick btnok\ndump rim_inv_elec_ordinary\ndump rim_inv_elec_special");
        assertTrue(out.contains("closed rim_recorded_update\nsuccess: 对应发票的税局入账时间或税局入账用途已更新成功\noperation refresh"), out);
        // Both the ordinary (1001, 1002) and the special (2002, 2001) rows take the new purpose.
        assertTrue(out.matches("(?s).*\"id\":1001,[^\n]*\"tax_recorded_purpose\":\"02\".*\"id\":1002,[^\n]*\"tax_recorded_purpose\":\"02\".*"
                + "\"id\":2002,[^\n]*\"tax_recorded_purpose\":\"02\".*\"id\":2001,[^\n]*\"tax_recorded_purpose\":\"02\".*"), out);
    }

    @Test
    void maintainTimeAndPurposeChecksTheTimeAndUpdatesBoth() {
        // Opened directly with its invoices as parameters. A time before the invoice date is
        // refused and 2024-03-04 is accepted, which returns code 0000.
        String out = runner.run("open rim_recorded_update {\"update_type\": \"update_time_purpose\", \"invoices\": "
                + "[{\"id\": 1001, \"invoice_no\": \"24440000000000000001\", \"invoice_date\": \"2024-03-01\"}]}\n"
                + "set tax_recorded_time 2024-02-01\nset tax_recorded_purpose 03\nclick btnok\nset tax_recorded_time 2024-03-04\n"
                + "click btnok\ndump rim_inv_elec_special");
        assertTrue(out.contains("message: 维护税局入账时间：成功0条，失败1条 | 当前设置的税局入账时间小于发票：24440000000000000001的开票时间"), out);
        assertTrue(out.matches("(?s).*returned: \\{\"code\":\"0000\".*\"id\":2001,[^\n]*\"tax_recorded_purpose\":\"03\",\"tax_recorded_time\":\"2024-03-04 .*"), out);
    }

    @Test
    void maintainTimeRefusesRecordedFutureAndEarlierThanInvoice() {
        // 1005 is refused because it is already recorded or revoked. A future time gets a tip, and
        // a time before both invoice dates fails both. Only 2024-03-04 updates both rows.
        String out = run("select 1005", "click maintain_recorded_time", "select 1002 1001", "click maintain_recorded_time",
                "set tax_recorded_time 2099-01-01", "click btnok", "set tax_recorded_time 2024-03-01", "click btnok",
                "set tax_recorded_time 2024-03-04", "click btnok");
        assertTrue(out.contains("message: 维护税局入账时间：成功0条，失败1条 | 发票：24440000000000000005已入账或已撤销入账"), out);
        assertTrue(out.contains("tip: 税局入账时间不能大于当前时间"), out);
        assertTrue(out.contains("message: 维护税局入账时间：成功0条，失败2条 | 当前设置的税局入账时间小于发票：24440000000000000002的开票时间\n"), out);
        assertTrue(out.matches("(?s).*success: .*\"id\":1001,[^\n]*\"tax_recorded_time\":\"2024-03-04 00:00:00\".*"
                + "\"id\":1002,[^\n]*\"tax_recorded_time\":\"2024-03-04 00:00:00\".*"), out);
    }
}
