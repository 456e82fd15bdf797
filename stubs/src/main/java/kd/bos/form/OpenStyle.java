// Stand-in for the platform's open style of a shown form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private String targetKey;

    /**
     * The show type is kept but never read here, so every form opens alike; the platform opens the
     * form by it.
     */
    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
