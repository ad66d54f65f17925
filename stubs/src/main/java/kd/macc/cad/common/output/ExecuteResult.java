package kd.macc.cad.common.output;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the cost app's execution result: success flag and the success or failure messages. */
public class ExecuteResult {
    private boolean success;
    private final Map<String, String> successInfo = new LinkedHashMap<>();
    private final Map<String, String> falseInfo = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public Map<String, String> getSuccessInfo() {
        return successInfo;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }
}
