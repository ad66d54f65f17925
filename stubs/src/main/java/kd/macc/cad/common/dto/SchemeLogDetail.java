package kd.macc.cad.common.dto;

import java.util.List;

/** Stand-in for the cost app's scheme log detail: one step's business, operation, text and per-org counts. */
public class SchemeLogDetail {
    private String businessname;
    private String opername;
    private String detail;
    private List<SchemeLogSubDetail> schemeLogSubDetail;

    public String getBusinessname() {
        return businessname;
    }

    public void setBusinessname(String businessname) {
        this.businessname = businessname;
    }

    public String getOpername() {
        return opername;
    }

    public void setOpername(String opername) {
        this.opername = opername;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public List<SchemeLogSubDetail> getSchemeLogSubDetail() {
        return schemeLogSubDetail;
    }

    public void setSchemeLogSubDetail(List<SchemeLogSubDetail> schemeLogSubDetail) {
        this.schemeLogSubDetail = schemeLogSubDetail;
    }
}
