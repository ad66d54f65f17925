package kd.bos.entity.report;

/** Stand-in for the platform's report query. */
public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
