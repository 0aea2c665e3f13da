/*
 * One step that writes part of an object's key to a CDR stream; false means it failed.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CDROutputStream;

public interface EncodeCommand {

    public boolean execute(CDROutputStream outputStream, Object value);
}
