package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's report show parameter: the report form and its query. */
public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;

    public FormShowParameter getShowParameter() {
        return this;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public String toString() {
        return "report " + super.toString() + (queryParam == null ? "" : " " + queryParam.getFilter());
    }
}
