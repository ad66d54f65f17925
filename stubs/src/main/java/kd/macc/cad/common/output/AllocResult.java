package kd.macc.cad.common.output;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the cost app's allocation result: the reasons and counts an allocation reports. */
public class AllocResult {
    private final Map<String, Object> reasonMap = new HashMap<>();

    public Map<String, Object> getReasonMap() {
        return reasonMap;
    }
}
