/*
 * Tests the QR-code form rim_fpzs_qrcode, opened from the main form rim_fpzs_main, against a local
 * CloudServer stub that answers the plug-in's remote calls. Before each test, start() begins with
 * a fresh stub and points the rim_aws url setting at it; stop() shuts the stub down afterwards.
 * Each test runs a text script through Runner and checks the printed output. It also checks what
 * the stub recorded, read through fpzs(), and sometimes the page caches of the forms that remain.
 * The cloudhub tests read the login URL the form shows, and the WeChat tests decode the QR image
 * it stores.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.CloudServer;
import host.Runner;
import host.Settings;
import kd.bos.mvc.FormView;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

class FpzsQrCodePluginTest {
    /**
     * Holds both the Runner's script base (data.json) and the stub's server.json.
     */
    private static final Path DIR = Paths.get("src/test/resources/fpzs/qrcode");
    /**
     * Loads the fixture data and opens the main form for org 2; each test appends its own open of
     * the QR form. The cloudhub test expects the parent view's page id in the redirect wherever a
     * script passes "$PAGE".
     */
    private static final String MAIN = "data data.json\nopen rim_fpzs_main {\"orgId\": 2}\n";
    private Runner runner;
    private CloudServer server;

    @BeforeEach
    void start() throws Exception {
        runner = new Runner().base(DIR);
        // Port 0 lets the system choose a free port, so getUrl() must be used for the real
        // address.
        server = CloudServer.start(0, DIR.resolve("server.json"));
        // Must run before any script, so the plug-in's user-key and scan requests reach the stub
        // rather than a real service.
        Settings.put("rim_aws", "url", server.getUrl() + "aws/");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Returns one sub-object of what the stub stored under "fpzs", such as "events", "userKeys" or
     * "scans".
     */
    private JSONObject fpzs(String part) {
        return server.getData().getJSONObject("fpzs").getJSONObject(part);
    }

    @Test
    void cloudhubShowsTheAppAndTheLoginUrlOfTheH5Page() throws Exception {
        String out = runner.run(MAIN + "open rim_fpzs_qrcode {\"qrcodeType\": \"cloudhub\", \"linkKey\": \"lk-h5\", \"fpzsPageId\": \"$PAGE\"}");
        String page = FormView.current().getParentView().getPageId();
        assertTrue(out.contains("label qrtype: 移动助手\nlabel label_msg: 关闭窗口后，再次打开请用移动助手重新扫码！\nvisible imageap=false\n"), out);
        // Group 1 captures the 32-character ticket and group 2 the encoded redirect. The next
        // assertion requires the same ticket inside the redirect, so ticket and redirect must come
        // from one login.
        Matcher url = Pattern.compile("qrcode qrcodeap: http://h5\\.test/ierp/accessTokenLogin\\.do\\?encode=true"
                + "&access_token=session-local&kd_cs_ticket=(\\w{32})&redirect=(\\S+)&language=zh_CN\n").matcher(out);
        assertTrue(url.find(), out);
        assertEquals(URLEncoder.encode("http://h5.test/ierp/mobile.html?form=rim_mobile_index&source=fpzs&linkKey=lk-h5&fpzsPageId="
                + page + "&appType=2&kd_cs_ticket=" + url.group(1), "UTF-8"), url.group(2));
    }

    @Test
    void cloudhubInMultiTenantModeLogsIntoTheMainTenantWithItsEventCode() throws Exception {
        // Switches to multi-tenant mode. The login then goes to the stub's root with an OpenAPI
        // token instead of the fixed local session.
        Settings.mainTenant(server.getUrl(), "mt-secret");
        String out = runner.run(MAIN + "open rim_fpzs_qrcode {\"qrcodeType\": \"cloudhub\", \"linkKey\": \"lk-mt\", \"fpzsPageId\": \"$PAGE\"}");
        Matcher url = Pattern.compile("qrcode qrcodeap: " + Pattern.quote(server.getUrl())
                + "accessTokenLogin\\.do\\?encode=true&access_token=(\\S+)&redirect=(\\S+)&language=zh_CN\n").matcher(out);
        assertTrue(url.find(), out);
        // The token in the URL must be one the stub actually issued.
        assertTrue(server.getData().getJSONObject("openapi").getJSONObject("tokens").containsKey(url.group(1)), out);
        // Takes the first event key, so this relies on exactly one event being stored by this run.
        String code = fpzs("events").keySet().iterator().next();
        assertEquals(URLEncoder.encode(server.getUrl() + "mobile.html?form=rim_mobile_index&source=fpzs&linkKey=lk-mt&appType=2&eventCode="
                + code, "UTF-8"), url.group(2));
        // The event keeps the org, user and link key, so the mobile page can rebuild the context
        // from the code alone.
        assertEquals(JSONObject.parseObject("{\"orgId\": 2, \"userType\": \"1\", \"orgNumber\": \"ORG-2\", \"userId\": \"U-1\", "
                + "\"pushType\": \"poll\", \"multiTenant\": \"local\", \"linkKey\": \"lk-mt\"}"), fpzs("events").getJSONObject(code));
    }

    @Test
    void wxQrCodeIsStoredShownAndCachedUnderTheLinkKey() throws Exception {
        String open = "open rim_fpzs_qrcode {\"linkKey\": \"lk-wx\", \"fpzsPageId\": \"$PAGE\"}\n";
        // The same open runs twice with one link key; the second must reuse the first image
        // instead of making a new one.
        String out = runner.run(MAIN + open + open);
        assertTrue(out.contains("visible qrtype=false\nlabel label_msg: 关闭窗口后，再次打开请用微信重新扫码！\nvisible qrcodeap=false\nimage imageap: "), out);
        Matcher image = Pattern.compile("image imageap: (\\S+)\n").matcher(out);
        assertTrue(image.find(), out);
        String url = image.group(1);
        // The second image line must carry the same URL as the first.
        assertTrue(image.find() && url.equals(image.group(1)), out);
        String key = MD5.md5Hex("lk-wx");
        // One stored user key, whose value is the MD5 hex of the link key.
        assertEquals("[" + key + "]", fpzs("userKeys").values().toString());

        BufferedImage png = ImageIO.read(new ByteArrayInputStream(FileUtils.getAttachmentByte(url)));
        // Reads all pixels row by row, with the image width as the scan stride, into the array
        // RGBLuminanceSource expects.
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)))).getText();
        // The decoded link names the hashed link key and the stub-issued user key.
        assertEquals(server.getUrl() + "aws/scan?linkKey=" + key + "&socketVersion=2&userKey="
                + fpzs("userKeys").keySet().iterator().next(), link);
    }

    @Test
    void theOrgsEnabledSchemeSignsTheUserKeyRequestElseTheDefault() {
        // Org 2 signs with a client the stub rejects, while org 3 is accepted. The third open has
        // no orgId and follows the user command.
        String out = runner.run(MAIN + "open rim_fpzs_qrcode {\"linkKey\": \"lk-org2\", \"orgId\": 2}\n"
                + "open rim_fpzs_qrcode {\"linkKey\": \"lk-org3\", \"orgId\": 3}\n"
                + "user 1 2\nopen rim_fpzs_qrcode {\"linkKey\": \"lk-user-org2\"}");
        // A rejected signature still shows the image line, but with null.
        assertTrue(out.contains("\"orgId\":2}\nvisible qrtype=false\nlabel label_msg: 关闭窗口后，再次打开请用微信重新扫码！\nvisible qrcodeap=false\n"
                + "error: 获取userKey失败:{\"errcode\":\"1001\",\"description\":\"sign not valid for client cid-a\"}\nimage imageap: null\n"), out);
        // [^>]* keeps the match inside the output of that open, before the next "> " prompt.
        assertTrue(out.matches("(?s).*\"orgId\":3}\n[^>]*image imageap: /tempfile/.*"), out);
        assertTrue(out.matches("(?s).*lk-user-org2\"}\n[^>]*error: 获取userKey失败:.*cid-a.*"), out);
        // Only the org 3 request stored a user key.
        assertEquals("[" + MD5.md5Hex("lk-org3") + "]", fpzs("userKeys").values().toString());
    }

    @Test
    void serverPollingScanClearsTheQrPageSoTheNextTickCloses() {
        // The stub reports "poll-scanned" as already scanned, so one progress tick is enough.
        String out = runner.run(MAIN + "open rim_fpzs_qrcode {\"linkKey\": \"poll-scanned\", \"sourceType\": \"serverPolling\", \"fpzsPageId\": \"$PAGE\"}\n"
                + "progress");
        assertTrue(out.endsWith("> progress\nclosed rim_fpzs_qrcode"), out);
        // The scan result reaches the page cache of the view that is current after the close, and
        // the stub's pending scans are used up.
        assertEquals("{\"linkKey\":\"poll-scanned\",\"serialNos\":[\"INV-1001\"]}", FormView.current().getPageCache().get("fpzsMessage"));
        assertTrue(fpzs("scans").isEmpty());
    }

    @Test
    void serverPollingWithoutScanKeepsTheFormOpen() {
        // "poll-waiting" has no scan, so the tick leaves the form open.
        String out = runner.run(MAIN + "open rim_fpzs_qrcode {\"linkKey\": \"poll-waiting\", \"sourceType\": \"serverPolling\", \"fpzsPageId\": \"$PAGE\"}\n"
                + "progress");
        assertTrue(out.matches("(?s).*image imageap: /tempfile/.*> progress"), out);
        FormView qr = FormView.current();
        // The parent remembers the QR page id under qrCodePage.
        assertEquals(qr.getPageId(), qr.getParentView().getPageCache().get("qrCodePage"));
    }
}
