/*
 * A single yes-or-no test that SecureForwardHandler asks before forwarding each sub-message.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

public interface SecurityCheck {
    public boolean passesSecurityChecks();
}
