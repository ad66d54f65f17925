package kd.bos.form.operate;

/** Stand-in for the platform's operation started from a form. */
public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
