/*
 * Writes one key member of a sample to a CDR stream; false signals failure.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CdrOutputStream2;

public interface FieldEncoder {


    boolean encode(CdrOutputStream2 out, Object source);

}
