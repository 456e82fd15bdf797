package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * 轮询发票云通道
 */
public class PollAwsFpyService {

    public void receive(JSONObject config, String fpzsPageId, String channel) {
        throw new UnsupportedOperationException("issue 5");
    }
}
