/*
 * Holds the connection settings for the main tenant: the base URL and the client id and secret.
 * MultiTenantService fills it from the rim_multitenant config group, and the base URL is joined
 * directly with paths such as "kapi/openapi", so it has to end with a slash.
 */
package kd.imc.rim.common.multitenant.model;

/**
 * 主租户连接配置
 */
public class MultiTenantConfig {
    private String baseUrl;
    private String clientId;
    private String clientSecret;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
