package kd.bos.algo;

/** Stand-in for the platform's join under construction: keys, then columns, then finish. */
public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
