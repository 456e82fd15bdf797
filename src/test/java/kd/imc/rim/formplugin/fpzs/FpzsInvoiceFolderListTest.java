/*
 * Exercises the invoice folder forms through a Runner over seeded data, with a stub main tenant
 * for the multi-tenant cases. Data files are rewritten so that relative day offsets become real
 * epoch milliseconds before loading, which keeps the date window tests stable as time passes. run
 * trims each printed row down to its id, so assertions compare id lists in order. Only multiTenant
 * starts the stub, and it is stopped after each test.
 */
package kd.imc.rim.formplugin.fpzs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.CloudServer;
import host.Runner;
import host.Settings;
import kd.bos.fileservice.FileServiceFactory;

/** The invoice folder's lists: invoices, multi-tenant invoices and attachments, locally and on the main tenant. */
class FpzsInvoiceFolderListTest {
    private static final Path DIR = Paths.get("src/test/resources/fpzs/folder");
    /**
     * Custom params that open the list as the personal folder; the trailing newline completes the
     * open command in a script.
     */
    private static final String PERSON = " {\"listType\": \"operate_person_invoice\", \"isPerson\": \"1\"}\n";
    /**
     * Custom params that open the list as the company folder, ending in a newline like PERSON.
     */
    private static final String COMPANY = " {\"listType\": \"operate_company_invoice\"}\n";
    /**
     * Holds the dated copy of server.json that the stub starts from.
     */
    @TempDir
    Path tmp;
    private CloudServer server;

    @AfterEach
    void stop() {
        // Local-only tests never start a server, so the field can be null.
        if (server != null) {
            server.stop();
        }
    }

    /** The data file with each "-Nd" turned into the time N days ago. */
    private static String dated(String file) throws IOException {
        // Matches a quoted value such as "-30d" together with its quotes, so the replacement
        // becomes an unquoted number.
        Matcher m = Pattern.compile("\"-(\\d+)d\"").matcher(new String(Files.readAllBytes(DIR.resolve(file)), UTF_8));
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            // Example: "-2d" becomes the current time minus 2 × 86400000 = 172800000 ms.
            m.appendReplacement(text, "" + (System.currentTimeMillis() - Long.parseLong(m.group(1)) * 86400000L));
        }
        return m.appendTail(text).toString();
    }

    private Runner local() throws IOException {
        Runner runner = new Runner().base(DIR);
        Runner.load(JSON.parseObject(dated("data.json")));
        return runner;
    }

    private Runner multiTenant(String secret) throws IOException {
        Runner runner = local();
        // The dated server.json is written to the temp folder, and the stub is started from that
        // copy on a free port.
        server = CloudServer.start(0, Files.write(tmp.resolve("server.json"), dated("server.json").getBytes(UTF_8)));
        // Turns on multi-tenant mode pointing at the stub with the given secret; "wrong" makes the
        // login fail.
        Settings.mainTenant(server.getUrl(), secret);
        return runner;
    }

    /** The output with each shown row cut to its id. */
    private static String run(Runner runner, String script) {
        // Each row line "\n  {"id":N,..." collapses to " N", so a two-row list prints as "list
        // rim_invoice (2 rows) 1002 1001".
        return runner.run(script).replaceAll("\n  \\{\"id\":(\\d+),[^\n]*", " $1");
    }

    @Test
    void invoiceListShowsTheLastYearOfOwnInvoicesNewestFirstAndReloadsOnFilters() throws IOException {
        Runner runner = local();
        // Hides the invoice info panel through rim_config, which shows up in the output as visible
        // invoice_info=false.
        Settings.put("rim_config", "show_invoice_info", "0");
        String out = run(runner, "open rim_fpzs_invoice_list" + PERSON + "set status 0\nset status 1\nset start_date 2000-01-01\n"
                + "set search_text 甲\nset search_text\nset original_state 1\nopen rim_fpzs_invoice_list" + COMPANY);
        // The person folder lists 1002 and then 1001, newest first. The status filters split them
        // and stay applied, so with status 1 the earlier start date adds the older 1004. A search
        // text or original_state narrows the list to 1001.
        assertTrue(out.contains("visible invoice_info=false\nlist rim_invoice (2 rows) 1002 1001\nvisible listdeletenap=true\n"
                + "> set status 0\nlist rim_invoice (1 rows) 1002\n> set status 1\nlist rim_invoice (1 rows) 1001\n"
                + "> set start_date 2000-01-01\nlist rim_invoice (2 rows) 1001 1004\n> set search_text 甲\nlist rim_invoice (1 rows) 1001\n"
                + "> set search_text\nlist rim_invoice (2 rows) 1001 1004\n> set original_state 1\nlist rim_invoice (1 rows) 1001\n"), out);
        // The company folder shows three invoices and hides the delete button.
        assertTrue(out.endsWith("list rim_invoice (3 rows) 1002 1003 1001\nvisible listdeletenap=false"), out);
    }

    @Test
    void importReturnsTheSelectedIdsAndIsPersonToTheParent() throws IOException {
        String out = run(local(), "open rim_fpzs_invoice_list" + PERSON + "click baritemap1\nselect 1002 1001\nclick baritemap1\n"
                + "open rim_fpzs_multi_invoice" + PERSON + "click baritemap1\nselect 1\nclick baritemap1");
        // Import with nothing selected only shows a tip; with rows selected, it returns the ids in
        // selection order along with isPerson and closes the list.
        assertTrue(out.contains("> click baritemap1\ntip: 请选择至少一条数据再执行导入操作\n> select 1002 1001\n> click baritemap1\n"
                + "returned: {\"invoiceIds\":[1002,1001],\"isPerson\":\"1\"}\nclosed rim_fpzs_invoice_list\n"), out);
        assertTrue(out.endsWith("> click baritemap1\ntip: 请选择至少一条数据再执行导入操作\n> select 1\n> click baritemap1\n"
                + "returned: {\"invoiceIds\":[1001],\"isPerson\":\"1\"}\nclosed rim_fpzs_multi_invoice"), out);
    }

    @Test
    void doubleClickOpensTheInvoiceViewOfTheLocalOrTheMainTenantInvoice() throws IOException {
        // dblclick 1001 opens a local invoice, 9 matches none and shows the not-found tip, and row
        // 0 of the multi-tenant grid opens main-tenant invoice 5001.
        String out = run(multiTenant("mt-secret"), "open rim_fpzs_invoice_list" + PERSON + "dblclick 1001\ndblclick 9\n"
                + "open rim_fpzs_multi_invoice" + PERSON + "dblclick 0");
        assertTrue(out.matches("(?s).*> dblclick 1001\nshow form rim_invoice_view \\{[^\n]*\"total_amount\":106,\"invoice_no\":\"00000001\",\"saler_name\":\"北京甲公司\",.*"), out);
        assertTrue(out.contains("> dblclick 9\ntip: 发票不存在\n"), out);
        assertTrue(out.matches("(?s).*> dblclick 0\nshow form rim_invoice_view \\{[^\n]*\"invoice_no\":\"50000001\",[^\n]*\"id\":5001,[^\n]*$"), out);
    }

    @Test
    void deleteRemovesOnlyTheCurrentUsersRelationLocallyOrOnTheMainTenant() throws IOException {
        Runner runner = multiTenant("mt-secret");
        // The company folder refuses to delete; the person folder and the multi-tenant grid ask
        // for confirmation and delete after yes. After the switch made by user 2 1, the lists
        // still show 1001 and 5001, so only the deleting user's relations were removed.
        String out = run(runner, "open rim_fpzs_invoice_list" + COMPANY + "select 1001\noperate donothing\n"
                + "open rim_fpzs_invoice_list" + PERSON + "select 1001\noperate donothing\nanswer yes\nopen rim_fpzs_multi_invoice" + PERSON
                + "select 0\noperate donothing\nanswer yes\nuser 2 1\nopen rim_fpzs_invoice_list" + PERSON + "open rim_fpzs_multi_invoice" + PERSON);
        assertTrue(out.contains("> operate donothing\ntip: 企业票夹列表不支持删除发票\n"), out);
        assertTrue(out.contains("confirm[bardelete]: 删除后数据无法查看，是否确认删除？\n> answer yes\nlist rim_invoice (1 rows) 1002\nsuccess: 删除成功\n"), out);
        assertTrue(out.contains("> answer yes\nentry entryentity (0 rows)\nsuccess: 删除成功\n"), out);
        assertTrue(out.contains("list rim_invoice (2 rows) 1003 1001\n"), out);
        assertTrue(out.endsWith("entry entryentity (2 rows) 5002 5001\nvisible listdeletenap=true"), out);
    }

    @Test
    void multiTenantGridsLoadTheCallersRowsOfTheMainTenantWithTheFormFilters() throws IOException {
        // The date and text filters reach the main tenant, and each change reloads the grid with
        // the matching rows.
        String out = run(multiTenant("mt-secret"), "open rim_fpzs_multi_invoice {\"operate_user_id\": 1}\nset start_date 2000-01-01\n"
                + "set search_text 旧\nopen rim_fpzs_attach_list\nset search_category 12\nset search_category\nset search_name 合同");
        assertTrue(out.contains("entry entryentity (1 rows) 5001\nvisible listdeletenap=false\n> set start_date 2000-01-01\n"
                + "entry entryentity (2 rows) 5001 5003\n> set search_text 旧\nentry entryentity (1 rows) 5003\n"), out);
        assertTrue(out.endsWith("entry entryentity (2 rows) 7001 7002\n> set search_category 12\nentry entryentity (1 rows) 7002\n"
                + "> set search_category\nentry entryentity (2 rows) 7001 7002\n> set search_name 合同\nentry entryentity (1 rows) 7001"), out);
    }

    @Test
    void attachListDeletesTheFirstSelectedWithItsFileImportsAndOpensTheDetail() throws IOException {
        // attach.txt is placed at /rim/attach/3001.txt so that deleting attachment 3001 can be
        // seen removing its file; select 1 0 picks 3001 and then 3002.
        String out = run(local(), "file /rim/attach/3001.txt attach.txt\nopen rim_fpzs_attach_list\noperate delete\noperate import\ndblclick 1\nselect 1 0\noperate view_detail\noperate import\n"
                + "open rim_fpzs_attach_list\nselect 1 0\noperate delete\nanswer yes\ndump rim_attach");
        assertTrue(out.contains("entry entryentity (2 rows) 3002 3001\n> operate delete\ntip: 请先选择附件\n"
                + "> operate import\ntip: 请选择至少一条数据再执行导入操作\n> dblclick 1\n"
                + "show form rim_fpzs_attach_edit {\"editFlag\":\"0\",\"attachid\":3001}\n> select 1 0\n> operate view_detail\n"
                + "show form rim_fpzs_attach_edit {\"editFlag\":\"0\",\"attachid\":3001}\n> operate import\n"
                + "returned: {\"attachIds\":[3001,3002]}\nclosed rim_fpzs_attach_list\n"), out);
        assertTrue(out.contains("> answer yes\nentry entryentity (1 rows) 3002\nsuccess: 删除成功\n> dump rim_attach\n"
                + "dump rim_attach (3 rows) 3002 3003 3004"), out);
        // The deleted attachment's file is gone from the file service.
        assertFalse(FileServiceFactory.getAttachmentFileService().exists("/rim/attach/3001.txt"));
    }

    @Test
    void aWrongClientSecretStopsTheMultiTenantLoad() throws IOException {
        // With a wrong secret, the main tenant login fails and the error ends the output.
        String out = run(multiTenant("wrong"), "open rim_fpzs_attach_list");
        assertTrue(out.endsWith("failed: kd.bos.exception.KDBizException: 主租户登录失败:client_id or client_secret not valid"), out);
    }
}
