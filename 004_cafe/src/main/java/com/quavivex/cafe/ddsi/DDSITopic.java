/*
 * Topic description: a name, a type name and an int key flag.
 */
package com.quavivex.cafe.ddsi;

public interface DDSITopic
{
	public String getTopicName();
	public String getTypeName();
	public int hasKey();
}
