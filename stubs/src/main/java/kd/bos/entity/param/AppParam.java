package kd.bos.entity.param;

/** Stand-in for the platform's app parameter key: the app and the view type. */
public class AppParam {
    private String appId;
    private String viewType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
