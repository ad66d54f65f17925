package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormView;

/** Stand-in for the platform's data model of an open form. */
public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType type, FormView view) {
        super(type, view);
    }
}
