package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Stand-in for the platform's helper that builds a list show parameter for choosing rows. */
public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int type, boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setMultiSelect(multiSelect);
        parameter.setLookUp(lookUp);
        return parameter;
    }
}
