/*
 * Reads and writes a content filter property as four strings, then a count aligned to 4 bytes,
 * then that many parameter strings, with each string handled by the shared string serializer. The
 * reader and writer use the same field order, so a written value reads back field for field.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty_t;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Specific serializer for {@link ContentFilterProperty_t}
 *
 */
public class ContentFilterPropertySerializer extends Serializer<ContentFilterProperty_t>{
	/**
	 * Single shared instance; the private constructor leaves GetInstance as the only way to obtain
	 * it.
	 */
	private static final ContentFilterPropertySerializer instance = new ContentFilterPropertySerializer();

	private ContentFilterPropertySerializer(){

	}

	public static ContentFilterPropertySerializer GetInstance(){
		return instance;
	}

	@Override
	public ContentFilterProperty_t readValue(ChannelBuffer buf) {
		String contentFilteredTopicName = StringSerializer.GetInstance().readValue(buf);
		String relatedTopicName = StringSerializer.GetInstance().readValue(buf);
		String filterClassName = StringSerializer.GetInstance().readValue(buf);
		String filgterExpression = StringSerializer.GetInstance().readValue(buf);
		// Skips padding so the count sits on a 4-byte boundary, matching the writer's alignment.
		readAlignment(buf, 4);
		int size = buf.readInt();
		// Clamping the capacity keeps a negative count from throwing and caps it at the readable
		// bytes; a count of -3 gives capacity 0, and the loop adds nothing.
		List<String> expressionParameters = new ArrayList<String>(Math.max(0, Math.min(size, buf.readableBytes())));
		for(int i=0;i<size; i++){
			expressionParameters.add(StringSerializer.GetInstance().readValue(buf));
		}
		return new ContentFilterProperty_t(contentFilteredTopicName, relatedTopicName,
				filterClassName, filgterExpression, expressionParameters);
	}

	@Override
	public void writeValue(ChannelBuffer buf, ContentFilterProperty_t value) {
		StringSerializer.GetInstance().writeValue(buf, value.getContentFilteredTopicName());
		StringSerializer.GetInstance().writeValue(buf, value.getRelatedTopicName());
		StringSerializer.GetInstance().writeValue(buf, value.getFilterClassName());
		StringSerializer.GetInstance().writeValue(buf, value.getFilgterExpression());
		List<String> p = value.getExpressionParameters();
		writeAlignment(buf, 4);
		// A null list is written as count 0, so it reads back as an empty list.
		if(p == null){
			buf.writeInt(0);
		}
		else{
			buf.writeInt(p.size());
			for(int i=0;i<p.size();i++){
				StringSerializer.GetInstance().writeValue(buf, p.get(i));
			}
		}
	}
}
