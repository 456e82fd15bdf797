// Stand-in for the platform's image control: shows its URL.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        print("image " + key + ": " + url);
    }
}
