/*
 * Drives the history sync list form through a scripted Runner against a local stub CloudServer
 * configured by server.json, then checks the printed output, dumped tables and the cache entries
 * the plugin keeps. Each test first clears the plugin's stop flag and progress message, so runs do
 * not affect one another, and points rim_aws at the stub. The tests cover importing pending rows,
 * a full sync of bills and then invoices, handling per client, stopping mid-run through a proxy,
 * how long the progress message lasts, and resetting rows.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import host.CloudServer;
import host.Runner;
import host.Settings;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;

class HisSyncDataListPluginTest {
    /**
     * Base folder given to the Runner; it also holds server.json for the stub.
     */
    private static final Path DIR = Paths.get("src/test/resources/collector");
    private Runner runner;
    private CloudServer server;

    @BeforeEach
    void startServer() throws IOException {
        // Clearing both cache keys stops a stop flag or message left by an earlier test from
        // leaking into this one.
        CacheHelper.remove("HisSyncDataListPlugin");
        CacheHelper.remove("HisSyncDataListPlugin-msg");
        runner = new Runner().base(DIR);
        // Port 0 asks for any free port, so tests read the real address from getUrl.
        server = CloudServer.start(0, DIR.resolve("server.json"));
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private static void load(String json) {
        // fastjson accepts the single-quoted JSON used in these tests.
        Runner.load(JSON.parseObject(json));
    }

    private static void settings(String base) {
        // Points rim_aws.url at the aws/ path under the given base, which is either the stub or
        // the proxy.
        Settings.put("rim_aws", "url", base + "aws/");
    }

    /** Some printed line holds all the parts. */
    private static void assertRow(String out, String... parts) {
        // Passes when at least one output line contains every part, in any order; on failure the
        // message shows the parts and the whole output.
        assertTrue(Arrays.stream(out.split("\n")).anyMatch(line -> Arrays.stream(parts).allMatch(line::contains)),
                String.join(" ", parts) + "\n" + out);
    }

    @Test
    void importStoresPendingRowsSkipsIncompleteOnesAndDeletesTheFile() throws IOException {
        String out = runner.run("open rim_his_sync_data\nupload toolbarap his-sync-import.json\ndump rim_his_sync_data");
        // The tip and the dump header must follow each other directly, which also fixes the row
        // count at 3.
        assertTrue(out.contains("tip: 成功\n> dump rim_his_sync_data\ndump rim_his_sync_data (3 rows)"), out);
        assertRow(out, "\"clientid\":\"client-a\",\"expenseid\":\"EXP1\",\"status\":\"0\",\"type\":\"1\",\"count\":0,\"modifydatefield\"");
        assertRow(out, "\"clientid\":\"client-a\",\"serialno\":\"S3\",\"status\":\"0\",\"type\":\"2\"");
        assertRow(out, "\"expenseid\":\"EXP2\",\"serialno\":\"S3\",\"status\":\"0\",\"type\":\"1\"");
        // the file service folder, as FileServiceFactory chooses it
        String root = System.getProperty("kd.fileservice.dir", System.getProperty("java.io.tmpdir") + "/kd-fileservice");
        // Walks the whole file service folder: the uploaded import file must be gone once the
        // import has finished.
        try (Stream<Path> files = Files.walk(Paths.get(root))) {
            assertFalse(files.anyMatch(file -> file.endsWith("his-sync-import.json")));
        }
    }

    @Test
    void startSyncsBillsThenInvoicesWithRelationsStatesAndFiles() {
        settings(server.getUrl());
        // S7 starts with file_state 0 and a download url on the stub; the later check expects
        // file_state 2 and an empty file_path for it.
        load("{'rim_invoice': [{'serial_no': 'S7', 'file_state': '0', 'download_url': '" + server.getUrl() + "aws/download_file?serialNo=S7'}]}");
        // data.json seeds the pending rows, and click start runs the whole sync before the dumps.
        String out = runner.run("data data.json\nopen rim_his_sync_data\nclick start\ndump rim_expense_relation\ndump rim_invoice");
        assertRow(out, "\"id\":11,", "\"status\":\"1\",\"count\":2");
        assertRow(out, "\"id\":12,", "\"status\":\"1\",\"count\":0");
        assertRow(out, "\"id\":13,", "\"status\":\"2\"");
        assertRow(out, "\"id\":15,", "\"status\":\"1\",\"count\":1");
        // After start, the list reloads with all seven rows.
        assertTrue(out.contains("> click start\nlist rim_his_sync_data (7 rows)"), out);
        assertTrue(CacheHelper.get("HisSyncDataListPlugin-msg").endsWith("处理完成"));
        assertTrue(out.contains("dump rim_expense_relation (4 rows)"), out);
        assertRow(out, "\"expense_id\":\"EXP1\",\"expense_num\":\"BX-001\",\"entity_id\":\"er_dailyreimbursebill\",\"serial_no\":\"S1\",\"resource\":\"aws\"");
        assertRow(out, "\"expense_id\":\"EXP2\",", "\"serial_no\":\"S3\",\"resource\":\"aws\"");
        assertTrue(out.contains("dump rim_invoice (8 rows)"), out);
        assertRow(out, "\"serial_no\":\"S1\"", "\"invoice_type\":26,", "\"total_amount\":\"113.00\"", "\"expense_status\":\"1\"", "\"file_state\":\"1\"");
        assertRow(out, "\"serial_no\":\"S2\"", "\"expense_status\":\"1\"", "\"file_state\":\"\"");
        assertRow(out, "\"serial_no\":\"S4\"", "\"invoice_type\":22,", "\"expense_status\":\"0\"", "\"file_state\":\"1\"");
        assertRow(out, "\"serial_no\":\"S6\"", "\"expense_status\":\"0\"");
        assertRow(out, "\"serial_no\":\"S8\"", "\"expense_status\":\"1\"");
        assertRow(out, "\"serial_no\":\"S9\"", "\"expense_status\":\"0\"");
        assertRow(out, "\"serial_no\":\"S7\"", "\"file_state\":\"2\",\"file_path\":\"\"");
        // For S1 and S4, the saved file_path must lead to a stored file whose text is "invoice "
        // plus the serial number.
        for (String serialNo : new String[]{"S1", "S4"}) {
            String path = QueryServiceHelper.queryOne("rim_invoice", "file_path", new QFilter("serial_no", "=", serialNo).toArray()).getString("file_path");
            assertEquals("invoice " + serialNo, new String(FileUtils.getAttachmentByte(path), StandardCharsets.UTF_8));
        }
    }

    @Test
    void invoiceRowsAreSyncedUnderTheirOwnClientId() {
        settings(server.getUrl());
        // Row 22 belongs to client-x, a client the stub does not know.
        load("{'rim_his_sync_data': [{'id': 21, 'clientid': 'client-a', 'serialno': 'S4', 'type': '2', 'status': '0'},"
                + " {'id': 22, 'clientid': 'client-x', 'serialno': 'S3', 'type': '2', 'status': '0'}]}");
        String out = runner.run("open rim_his_sync_data\nclick start\ndump rim_his_sync_data");
        // The failure names the unknown client, and row 22 stays pending.
        assertTrue(out.contains("failed: kd.bos.exception.KDBizException: unknown client client-x"), out);
        assertRow(out, "\"id\":22,", "\"status\":\"0\"");
    }

    @Test
    void stopDuringStartStopsAtTheNextRecordAndALaterStartRunsAgain() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        // A loopback proxy on a free port forwards each request to the stub. On the very first
        // request it puts "stop" under the plugin's key, with 600 as the third argument, which
        // acts like a stop pressed while start is running.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            if (calls.incrementAndGet() == 1) {
                CacheHelper.put("HisSyncDataListPlugin", "stop", 600);
            }
            // Forwards by appending the request path, minus its leading slash, to the stub base
            // url, then relays the JSON answer with status 200.
            byte[] answer = AwsFpyService.newInstance().postAppJson(server.getUrl() + exchange.getRequestURI().getPath().substring(1),
                    new String(FileUtils.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        proxy.start();
        try {
            settings("http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
            // click stop with no run in progress only records the stop message.
            runner.run("data data.json\nopen rim_his_sync_data\nclick stop");
            assertTrue(CacheHelper.get("HisSyncDataListPlugin-msg").endsWith("停止操作"));
            String out = runner.run("click start\ndump rim_his_sync_data");
            // The next start meets the flag set during its first request: row 11 finishes with
            // count 2, then the run fails with 强制停止 and row 12 stays pending.
            assertTrue(out.startsWith("> click start\nfailed: kd.bos.exception.KDException: 强制停止\n"), out);
            assertTrue(CacheHelper.get("HisSyncDataListPlugin-msg").endsWith("强制停止"));
            assertRow(out, "\"id\":11,", "\"status\":\"1\",\"type\":\"1\",\"count\":2");
            assertRow(out, "\"id\":12,", "\"status\":\"0\"");
            // A further start runs to completion, which shows that the flag does not block later
            // runs.
            out = runner.run("click start\ndump rim_his_sync_data");
            assertRow(out, "\"id\":15,", "\"status\":\"1\"");
            assertTrue(CacheHelper.get("HisSyncDataListPlugin-msg").endsWith("处理完成"));
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    void progressMessageShowsOnOpenAndShowmsgWhileFresh() {
        // Running start once leaves a completion message in the cache.
        runner.run("open rim_his_sync_data\nclick start");
        String out = runner.run("open rim_his_sync_data\nclick showmsg");
        // Opening the form shows that message as a tip with a date and time prefix, and showmsg
        // shows it again.
        assertTrue(out.matches("(?s)> open rim_his_sync_data\nshow form rim_his_sync_data \\{\\}\ntip: [-0-9]{10} [0-9:]{8}处理完成\nlist .*"
                + "> click showmsg\ntip: [-0-9]{10} [0-9:]{8}处理完成\nlist rim_his_sync_data \\(0 rows\\)"), out);
        // After the message is overwritten with -1 as the third argument, showmsg shows no tip at
        // all.
        CacheHelper.put("HisSyncDataListPlugin-msg", "old", -1);
        assertEquals("> click showmsg\nlist rim_his_sync_data (0 rows)", runner.run("click showmsg"));
    }

    @Test
    void resetReturnsSelectedDoneRowsToPending() {
        // Selects rows 11, 16 and 17 and resets them to pending.
        String out = runner.run("data data.json\nopen rim_his_sync_data\nselect 11 16 17\nclick reset\ndump rim_his_sync_data");
        assertTrue(out.contains("> click reset\nlist rim_his_sync_data (7 rows)"), out);
        assertRow(out, "\"id\":11,", "\"status\":\"0\"", "\"modifydatefield\":\"2024-01-01 00:00:01\"");
        assertRow(out, "\"id\":16,", "\"status\":\"0\",\"type\":\"1\",\"count\":1,\"modifydatefield\"");
        assertRow(out, "\"id\":17,", "\"status\":\"0\"");
        // Neither of the two timestamps checked here may still appear anywhere in the output,
        // while row 11 keeps its own.
        assertFalse(out.contains("2024-01-01 00:00:06") || out.contains("2024-01-01 00:00:07"), out);
    }
}
