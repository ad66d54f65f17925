package kd.bos.list;

import java.util.ArrayList;

/** Stand-in for the platform's linked query: the pks a list is restricted to. */
public class LinkQueryPkIdCollection extends ArrayList<Object> {

    public void addLinkQueryPkId(Long pk) {
        add(pk);
    }
}
