/*
 * Tests the down_tax_file operation of the rim_invoice list, which applies to the tax service for
 * invoice source files. start() starts a CloudServer stub, points rim_aws at it, loads data,
 * grants the operation and opens the list, so each test only selects and clicks. The tests check
 * the printed message and the dumped rim_down_log and rim_down_account rows.
 */
package kd.imc.rim.formplugin.query.operate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.CloudServer;
import host.Runner;
import host.Settings;

class DownTaxFileOperateServiceTest {
    private Runner runner;
    private CloudServer server;

    @BeforeEach
    void start() throws IOException {
        runner = new Runner().base(Paths.get("src/test/resources/operate"));
        server = CloudServer.start(0, Paths.get("src/test/resources/operate/server.json"));
        Settings.put("rim_aws", "url", server.getUrl() + "aws/");
        runner.run("data data.json\ngrant down_tax_file\nopen rim_invoice");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void appliesPerBuyerAndTypeAndStoresTheLogsAndAccounts() {
        String out = runner.run("select 1001 1002\nclick down_tax_file\ndump rim_down_log\ndump rim_down_account");
        assertTrue(out.contains("> click down_tax_file\nsuccess: 操作成功，下载记录请到“发票归集管理-数据同步日志查询”列表中查看\n"
                + "> dump rim_down_log\ndump rim_down_log (2 rows)\n"), out);
        // The backreference \\1 requires the download-account row to carry the same apply batch
        // number as the log row.
        assertTrue(out.matches("(?s).*\"apply_batch_no\":\"(DOWN\\w+)\",\"task_no\":\"TF\\w+\",\"org\":1,\"tax_no\":\"91310000MA1TEST01\","
                + "\"invoice_type\":26,\"gov_status\":\"6\",\"download_errcode\":\"0\",\"description\":\"\",\"inout\":\"7\",\"apply_step\":1,.*"
                + "\"apply_batch_no\":\"\\1\",\"invoice_no\":\"24310000000000000001\",\"invoice_type\":26,\"file_type\":\"1,2,3\","
                + "\"invoice_date\":\"2024-05-06 10:20:30\",\"inout\":\"7\",\"status\":\"\",\"org\":1,.*"), out);
        // The second invoice, of type 27, is applied for in the same click.
        assertTrue(out.matches("(?s).*\"invoice_no\":\"24310000000000000002\",\"invoice_type\":27,.*"), out);
    }

    @Test
    void mixedSelectionGivesTotalsAndReasonsInOrderThenTheSecondApplyIsRefused() {
        // Six invoices give one success and five failures, and the reasons are listed in the order
        // the invoices were selected. Selecting 1001 again is then refused, because its file was
        // already applied for.
        String out = runner.run("select 1001 1003 1004 1005 1006 1007\nclick down_tax_file\nselect 1001\nclick down_tax_file");
        assertTrue(out.contains("message: 共6条，下载税局源文件申请成功1条，下载记录请到“发票归集管理-数据同步日志查询”列表中查看。申请失败5条 | "
                + "发票：031001900111_00012345非数电专票或数电普票，不支持下载税局文件。 / 发票：24310000000000000004开票日期不完整，请先从税局同步数据后重试。 / "
                + "发票：24310000000000000005购方税号为空，请先重新采集发票后重试。 / "
                + "发票：24310000000000000006购方税号91310000MA1TEST02的收票通道非【新电子发票服务平台】，请先到“发票云-基础资料-企业管理-企业信息”配置收票通道。 / "
                + "发票：24310000000000000007购方税号91310000MA1TEST03未配置数电账号，请先到“发票云-基础资料-企业管理-数电配置”配置收票账号。\n"), out);
        assertTrue(out.endsWith("> click down_tax_file\nmessage: 下载税局源文件：成功0条，失败1条 | 发票：24310000000000000001已经下载了税局文件，请勿重复申请。"), out);
    }

    @Test
    void anAccountTheCloudDoesNotKnowFailsAndStoresNothing() {
        String out = runner.run("select 1008\nclick down_tax_file\ndump rim_down_log");
        // The stub refuses this buyer's account, so the whole click fails and no log row is
        // written.
        assertTrue(out.endsWith("> click down_tax_file\nerror: 操作失败:税号[91310000MA1TEST04]申请下载税局文件失败:数电账号需要登录\n"
                + "> dump rim_down_log\ndump rim_down_log (0 rows)"), out);
    }
}
