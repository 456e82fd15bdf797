// Stand-in for the platform's QR code control: shows the URL it encodes.
package kd.bos.form.control;

public class QRCode extends Control {
    public void setUrl(String url) {
        print("qrcode " + key + ": " + url);
    }
}
