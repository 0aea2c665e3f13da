package com.quavivex.cafe.ddsi;

/**
 * Constant holder only. Instances carry no state, so use the static fields.
 */
public class TopicKind_t
{
	// TopicKind_t describes a kind of topic
	public final static int	NO_KEY = 1;// this is a topic that contains no key(s)
	public final static int	WITH_KEY = 2; // this is a topic that contains key(s)
	
	public TopicKind_t()
	{
	}
}
