package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the cost app's auto-exec scheme run parameters: app, executor, steps, org rows and the run's log. */
public class AutoExecSchemeDTO {
    private String appnum;
    private long executor;
    private List<String[]> entityAndOperKeyList = new ArrayList<>();
    private List<Long[]> orgCostAccountUserList = new ArrayList<>();
    private final SchemeLog schemeLog = new SchemeLog();

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public long getExecutor() {
        return executor;
    }

    public void setExecutor(long executor) {
        this.executor = executor;
    }

    public List<String[]> getEntityAndOperKeyList() {
        return entityAndOperKeyList;
    }

    public void setEntityAndOperKeyList(List<String[]> entityAndOperKeyList) {
        this.entityAndOperKeyList = entityAndOperKeyList;
    }

    public List<Long[]> getOrgCostAccountUserList() {
        return orgCostAccountUserList;
    }

    public void setOrgCostAccountUserList(List<Long[]> orgCostAccountUserList) {
        this.orgCostAccountUserList = orgCostAccountUserList;
    }

    public SchemeLog getSchemeLog() {
        return schemeLog;
    }
}
