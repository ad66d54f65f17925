package kd.macc.cad.common.utils;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the cost app's bridge from an enum to its resource text. */
public class MultiLangEnumBridge {
    private final String text;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
