/*
 * Shows a QR code that lets a mobile user reach invoice collection, either an H5 mobile-page link
 * for the cloudhub type or a WeChat image for every other type. afterCreateNewData reads the open
 * parameters and records this page's id in the parent page cache under qrCodePage. It picks one
 * branch and starts the progress bar. In the H5 branch the link is built with a login token, and
 * in multi-tenant mode with the tenant's base URL and a remotely issued event code. The WeChat
 * branch obtains a userKey from an external service, downloads the QR image and caches its URL by
 * link key. Each progress tick checks the parent cache and closes this form once that entry has
 * been emptied.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.multitenant.service.TokenService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PollAwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

public class FpzsQrCodePlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log LOGGER = LogFactory.getLog(FpzsQrCodePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Progress ticks drive onProgress, which decides when this form closes itself.
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String linkKey = null;
        String qrcodeType = null;
        String sourceType = null;
        String fpzsPageId = null;
        // Stays 0 when no custom parameters were passed; showWxQrCode treats values below 1 as a
        // request to use the current org.
        Long orgId = 0L;
        if (customParams != null) {
            qrcodeType = (String) customParams.get("qrcodeType");
            linkKey = (String) customParams.get("linkKey");
            sourceType = (String) customParams.get("sourceType");
            //是FPZS那边的过来的
            fpzsPageId = (String) customParams.get("fpzsPageId");
            orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            String pageId = getView().getPageId();
            //关闭此页面后会去父页面去取标识，解除监听服务
            getView().getParentView().getPageCache().put("qrCodePage", pageId);

        }


        Label qrTypeLabel = (Label) this.getView().getControl("qrtype");

        Label labelMsg = (Label) this.getView().getControl("label_msg");
        //云之家二维码
        if ("cloudhub".equals(qrcodeType)) {
            // The app type defaults to 0 and the displayed app name defaults to the localized
            // cloudhub name whenever the rim_fpzs config or its keys are absent or empty.
            Map<String, String> config = ImcConfigUtil.getValue("rim_fpzs");
            String apptype = "0";
            String appname = ResManager.loadKDString("云之家", "FpzsQrCodePlugin_11", "imc-rim-formplugin");
            if (config != null) {
                apptype = StringUtils.defaultIfEmpty(config.get("apptype"), "0");
                appname = StringUtils.defaultIfEmpty(config.get("appname"), ResManager.loadKDString("云之家", "FpzsQrCodePlugin_11", "imc-rim-formplugin"));
            }
            qrTypeLabel.setText(appname);
            labelMsg.setText(String.format(ResManager.loadKDString("关闭窗口后，再次打开请用%1$s重新扫码！", "FpzsQrCodePlugin_9", "imc-rim-formplugin"),
                    appname));
            showH5QrCode(linkKey, fpzsPageId, apptype);
        } else {
            getView().setVisible(Boolean.FALSE, "qrtype");
            labelMsg.setText(ResManager.loadKDString("关闭窗口后，再次打开请用微信重新扫码！", "FpzsQrCodePlugin_12", "imc-rim-formplugin"));
            showWxQrCode(linkKey, fpzsPageId, sourceType, orgId);

        }

        ProgressBar progressbar = this.getControl("progressbarap");
        // Starting the bar begins the polling that lets onProgress close the form.
        progressbar.start();
    }


    private void showH5QrCode(String linkKey, String fpzsPageId, String appType) {
        // Only the QR control is used here; the image control belongs to the WeChat branch.
        getView().setVisible(Boolean.FALSE, "imageap");
        RequestContext request = RequestContext.get();
        String sCurrntURL = request.getClientFullContextPath();
        String token = request.getGlobalSessionId();
        String csTicket = UrlServiceUtils.getCsrfToken(request.getGlobalSessionId());
        String lang = request.getLang().name();
        String eventCode = null;
        MultiTenantService multiTenantService = new MultiTenantService();
        // In multi-tenant mode the session token is replaced by a login against the tenant config.
        // The CSRF ticket is dropped, so getH5Url omits kd_cs_ticket, and the tenant base URL
        // replaces the client path.
        if (multiTenantService.isMultiTenant()) {
            MultiTenantConfig config = multiTenantService.getMultiTenantConfig();
            TokenService tokenService = new TokenService();
            token = tokenService.login(config);
            csTicket = null;
            sCurrntURL = config.getBaseUrl();
            // 加入操作来源
            Map<String, Object> param = FpzsMainService.getCustomParam(fpzsPageId);
            param.put("userType", "1");

            Long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
            // A missing or non-positive org id in the stored page parameters falls back to the
            // current request's org.
            if (orgId <= 0) {
                orgId = request.getOrgId();
            }
            param.put("orgNumber", multiTenantService.getOrgNumber(orgId));
            param.put("userId", multiTenantService.getUserNumber(Long.parseLong((request.getUserId()))));
            param.put("pushType", "poll");
            param.put("multiTenant", request.getTenantId());
            param.put("linkKey", linkKey);
            // The event code comes from the remote service for these parameters. fpzsPageId is
            // then blanked so the link carries only the event code and not the local page id.
            eventCode = (String) multiTenantService.doPost("FpzsServiceOpenApiImpl", "eventCode", param);
            fpzsPageId = "";

        } else {
            Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
            String h5baseurl = fpzsConfig.get("h5baseurl");
            // Outside multi-tenant mode the configured h5baseurl is used only if it parses as a
            // URL; if parsing throws, the client context path is kept.
            try {
                new URL(h5baseurl);
                sCurrntURL = h5baseurl;
            } catch (MalformedURLException e1) {
            }
        }
        String from = getH5Url(sCurrntURL, token, csTicket, linkKey, fpzsPageId, lang, appType, eventCode);

        QRCode qrCode = (QRCode) this.getView().getControl("qrcodeap");
        qrCode.setUrl(from);
    }

    /**
     * Builds two nested URLs: an inner mobile-page link holding linkKey, appType and the optional
     * page id, ticket and event code, and an outer accessTokenLogin link that logs in with the
     * token and redirects to the inner one. The inner link is URL-encoded once so its own query
     * survives inside the redirect parameter. Both URLs are appended directly to baserUrl, so the
     * base must already end with a path separator.
     */
    private String getH5Url(String baserUrl, String token, String csTicket, String linkKey, String fpzsPageId, String lang, String appType, String eventCode) {
        StringBuilder sb = new StringBuilder();
        //获取菜谱入口
        sb.append(baserUrl).append("mobile.html?form=rim_mobile_index");
        sb.append("&source=fpzs").append("&linkKey=").append(linkKey);
        if (StringUtils.isNotEmpty(fpzsPageId)) {
            sb.append("&fpzsPageId=").append(fpzsPageId);
        }
        sb.append("&appType=").append(appType);
        if (StringUtils.isNotEmpty(csTicket)) {
            sb.append("&kd_cs_ticket=").append(csTicket);
        }
        if (StringUtils.isNotEmpty(eventCode)) {
            sb.append("&eventCode=").append(eventCode);
        }
        String url = sb.toString();
        // 日志中隐去凭证
        LOGGER.info("showH5QrCode:{}", StringUtils.replace(url, csTicket, "***"));
        try {
            url = URLEncoder.encode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
        }
        StringBuilder fromsb = new StringBuilder();
        // 手机页面需要
        fromsb.append(baserUrl).append("accessTokenLogin.do?encode=true&access_token=").append(token);
        if (StringUtils.isNotEmpty(csTicket)) {
            fromsb.append("&kd_cs_ticket=").append(csTicket);
        }
        fromsb.append("&redirect=").append(url);
        fromsb.append("&language=").append(lang);

        // Both token and ticket are masked in the logged login URL; when csTicket is null,
        // StringUtils.replace leaves the text unchanged.
        LOGGER.info("showH5QrCode:{}", StringUtils.replace(StringUtils.replace(fromsb.toString(), token, "***"), csTicket, "***"));
        return fromsb.toString();

    }

    private void showWxQrCode(String linkKey, String fpzsPageId, String sourceType, Long orgId) {
        getView().setVisible(Boolean.FALSE, "qrcodeap");
        // Without a link key the parent page id serves as one.
        if (linkKey == null) {
            linkKey = getView().getParentView().getPageId();
        }
        String socketVersion = "2";
        // 服务轮询
        if ("serverPolling".equals(sourceType)) {
            socketVersion = "1";
        } else {
            linkKey = MD5.md5Hex(linkKey);
        }

        String cangQiongUrl = CacheHelper.get(linkKey);

        // A cached image URL for this key is reused for up to the 10 minutes set below, skipping
        // the userKey and QR requests.
        if (StringUtils.isEmpty(cangQiongUrl)) {
            // 获取userKey
            JSONObject fpzsAllConfig = AbstractFpzsPluginService.newInstance().getFpzsConfig(orgId);
            AwsFpyService service = AwsFpyService.newInstance();

            RequestContext request = RequestContext.get();

            if (orgId < 1L) {
                orgId = request.getOrgId();
            }
            JSONObject config = fpzsAllConfig.getJSONObject("aws_config");

            String timestamp = String.valueOf(System.currentTimeMillis());
            // 请求签名
            String sign = MD5.md5Hex(config.getString("client_id") +
                    config.getString("client_secret") + timestamp);
            JSONObject map = new JSONObject();
            map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
            map.put("eid", request.getUserId());
            map.put("client_id", config.getString("client_id"));
            map.put("sign", sign);
            map.put("timestamp", timestamp);
            map.put("linkKey", linkKey);
            map.put("random", System.currentTimeMillis());
            map.put("billNumber", linkKey);
            map.put("bxd_key", linkKey);
            map.put("ticketParam", "00000");

            String url = service.getUrl("get_user_key");
            JSONObject userKeyResult = null;
            try {
                userKeyResult = service.postAppJson(url, map.toJSONString());
            } catch (IOException e) {
                this.getView()
                        .showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "FpzsQrCodePlugin_10", "imc-rim-formplugin"), e.getMessage()));
                // On an I/O failure the form shows the error and leaves the image unset.
                return;
            }

            String requrl = service.getUrl("get_qrcode");
            StringBuilder sb = new StringBuilder();
            sb.append(requrl);
            sb.append("?sourceType=2").append("&socketVersion=").append(socketVersion);
            sb.append("&pushData=1").append("&linkKey=").append(linkKey);
            if (ResultContant.isSuccess(userKeyResult)) {
                String userKey = userKeyResult.getJSONObject("data").getString("userKey");
                sb.append("&userKey=").append(userKey);
                LOGGER.info("showWxQrCode:{}", sb);
                // The QR image is downloaded from the service URL and re-uploaded as a temp file;
                // the returned temp URL is what gets cached and displayed.
                cangQiongUrl = FileUtils.downLoadAndUploadTemp(sb.toString(), null);
                // 设置缓存
                CacheHelper.put(linkKey, cangQiongUrl, 60 * 10);
                // 服务轮询
                if ("serverPolling".equals(sourceType)) {
                    PollAwsFpyService pollService = new PollAwsFpyService();
                    // In polling mode a receiver is started for this page, keyed by the link key
                    // with "pc" appended.
                    pollService.receive(config, fpzsPageId, linkKey + "pc");
                }
            } else {
                this.getView()
                        .showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "FpzsQrCodePlugin_10", "imc-rim-formplugin"), userKeyResult.toJSONString()));
            }
        }

        Image image = this.getControl("imageap");
        image.setUrl(cangQiongUrl);
    }


    @Override
    public void onProgress(ProgressEvent evt) {
        //获取service那边的应答，看是否可以关闭此页面。
        String pageId = getView().getParentView().getPageCache().get("qrCodePage");
        // The form closes only once the parent's qrCodePage entry, written in afterCreateNewData,
        // is empty; while it still holds a page id, every tick leaves the form open.
        if (StringUtils.isEmpty(pageId)) {
            getView().close();
        }
    }


}
