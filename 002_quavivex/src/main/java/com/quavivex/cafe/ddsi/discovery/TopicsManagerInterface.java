/*
 * Contract that exposes the builtin SEDP topics writer and reader and a terminate call.
 */
package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.Writer;

public interface TopicsManagerInterface {

    public Writer getSEDPbuiltinTopicsWriter();

    public Reader getSEDPbuiltinTopicsReader();

    public void terminate();
}
