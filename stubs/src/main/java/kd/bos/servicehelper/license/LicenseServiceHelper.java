// Stand-in for the platform's licence service: there is no licence server here, so it always refuses.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** Whether the tenant holds a licence for the application's form; always false here. */
    public static boolean checkLicense(String appId, String formId) {
        return false;
    }
}
