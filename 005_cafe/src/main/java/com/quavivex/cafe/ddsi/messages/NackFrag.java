/*
 * Submessage exposing a fragment number through both a getter and a setter.
 */
package com.quavivex.cafe.ddsi.messages;

public interface NackFrag extends SubMessage
{
    int getFragmentNum();
    void setFragmentNum(int num);
}
