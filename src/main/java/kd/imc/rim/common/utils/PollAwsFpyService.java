/*
 * Runs a background long-poll against the invoice cloud for scan messages on one channel and hands
 * the first message it gets to the invoice assistant page through that page's cache. receive
 * submits poll to a thread pool that carries the request context, so the caller returns at once.
 * Each round builds a freshly signed request, posts it and lets the server hold it for up to
 * WAIT_SECONDS. Listening ends on a message, on an IO error or refused result, when the page is
 * gone or its qrCodePage entry is blank, or after MAX_POLLS rounds or MAX_MILLIS. qrCodePage must
 * already hold a value when the first round runs, or poll returns at once.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormView;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 轮询发票云通道：后台长轮询，收到的扫码消息交给发票助手页面（页面缓存fpzsMessage），并清除其qrCodePage标识，扫码页面随后关闭
 */
public class PollAwsFpyService {
    private static final Log LOGGER = LogFactory.getLog(PollAwsFpyService.class);
    /** 每次请求发票云最多等待的秒数 */
    private static final int WAIT_SECONDS = 30;
    /**
     * Caps the number of rounds: 20 rounds of up to 30 seconds each is 600 s, the same span as
     * MAX_MILLIS, but rounds that return early can use up the count first.
     */
    private static final int MAX_POLLS = 20;
    /**
     * The wall-clock limit is 600000 ms and is checked before each round, so a round that has
     * already started can run past it by up to one request.
     */
    private static final long MAX_MILLIS = 10 * 60 * 1000L;

    public void receive(JSONObject config, String fpzsPageId, String channel) {
        // The task runs once on a pool thread with the current request context attached, so
        // receive does not wait for any round.
        ThreadPools.executeOnceIncludeRequestContext("rim-fpzs-poll", () -> poll(config, fpzsPageId, channel));
    }

    private void poll(JSONObject config, String fpzsPageId, String channel) {
        AwsFpyService service = AwsFpyService.newInstance();
        String url = service.getUrl("poll");
        // The deadline is fixed once so that it covers all rounds together, not each round
        // separately.
        long end = System.currentTimeMillis() + MAX_MILLIS;
        // When either limit runs out, nothing is written to the page cache and qrCodePage keeps
        // its value.
        for (int i = 0; i < MAX_POLLS && System.currentTimeMillis() < end; i++) {
            // 页面关闭或扫码页已解除时停止监听
            IFormView page = FormView.getView(fpzsPageId);
            // The page is looked up again each round because it can close while a request is
            // waiting, and any code that blanks qrCodePage cancels the listening at the next
            // round.
            if (page == null || StringUtils.isBlank(page.getPageCache().get("qrCodePage"))) {
                return;
            }
            // A fresh timestamp in each round feeds both the timestamp field and the sign, so the
            // two always match.
            String timestamp = String.valueOf(System.currentTimeMillis());
            JSONObject body = new JSONObject();
            body.put("client_id", config.getString("client_id"));
            // The sign is the MD5 hex of client_id, client_secret and the timestamp joined in that
            // order, and the body carries no client_secret field.
            body.put("sign", MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp));
            body.put("timestamp", timestamp);
            body.put("channel", channel);
            body.put("timeout", WAIT_SECONDS);
            JSONObject result;
            try {
                result = service.postAppJson(url, body.toJSONString());
            } catch (IOException e) {
                LOGGER.error("poll " + channel + " failed", e);
                // A transport failure ends the listening with no retry.
                return;
            }
            if (!ResultContant.isSuccess(result)) {
                LOGGER.error("poll " + channel + " refused: " + result);
                // A result that ResultContant does not count as success also ends the listening,
                // and the result is logged.
                return;
            }
            // A successful round with null data is an empty wait, and the loop moves on to the
            // next round.
            if (result.get("data") != null) {
                PageCache cache = page.getPageCache();
                cache.put("fpzsMessage", JSON.toJSONString(result.get("data")));
                // fpzsMessage is written before qrCodePage is removed, so anything that sees
                // qrCodePage gone can already read the message.
                cache.remove("qrCodePage");
                return;
            }
        }
    }
}
