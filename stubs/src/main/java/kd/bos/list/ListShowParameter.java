package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's list show parameter: the bill form listed, its filters and links. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean showFilter = true;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /**
     * The flag is ignored in this stub, while the platform's parameter keeps it so that the list
     * it opens lets several rows be chosen.
     */
    public void setMultiSelect(boolean multiSelect) {
    }

    public void setF7ClickByFilter(boolean byFilter) {
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    @Override
    public String toString() {
        return "list of " + billFormId + " " + super.toString() + (lookUp ? " lookup" : "") + (showFilter ? "" : " no filter panel")
                + " filters " + listFilterParameter.all() + (linkQueryPkIdCollection == null ? "" : " pks " + linkQueryPkIdCollection);
    }
}
