/*
 * Single-method contract that runs one automatic execution scheme step and returns a boolean
 * result.
 */
package kd.macc.sca.business.invocation;

import kd.macc.cad.common.dto.AutoExecSchemeDTO;

public interface Executor {
    boolean execute(AutoExecSchemeDTO scheme);
}
