// Stand-in for the platform's label: shows its text.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        print("label " + key + ": " + text);
    }
}
