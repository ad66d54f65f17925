package kd.bos.entity.param;

/** Stand-in for the platform's app parameter key: the app (the view type is not kept). */
public class AppParam {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
    }
}
